/*
 * Callback that receives the TaskResult produced by a task.
 */
package com.valvonex.sdk.task;

public interface TaskListener<T> {

    public void onTaskResult(TaskResult<T> result);
}
