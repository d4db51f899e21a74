package com.valvonex.sdk.task;

/**
 * Status codes of a {@link TaskResult}.
 */
public interface TaskStatus {

    /**
     * Distinct int codes 0 to 3. PENDING is 0, the default value of an unset int field.
     */
    int PENDING = 0;
    int SUCCESS = 1;
    int FAILURE = 2;
    int TIMED_OUT = 3;
}
