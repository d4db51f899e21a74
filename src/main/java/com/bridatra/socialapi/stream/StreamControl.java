package com.bridatra.socialapi.stream;

/**
 * Control a stream state
 */
public interface StreamControl<N> {

    void start();

    /**
     * Starts the stream after the given delay instead of at once.
     */
    void startDelayed(int delay);

    void pause();

    boolean isRunning();

    boolean isFullyConnected();

    /**
     * Set the status of a specific stream task
     * @param taskType task id
     * @param enable enable or disable the specified task
     */
    void setState(int taskType, boolean enable);
}
