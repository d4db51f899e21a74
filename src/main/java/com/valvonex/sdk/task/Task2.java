/*
 * Chainable task contract in which withListener and run each return the task, so the calls can be
 * strung together.
 */
package com.valvonex.sdk.task;

public interface Task2<T> extends TaskStatus {

    public Task2<T> withListener(TaskListener<T> listener);
    public Task2<T> run();
}
