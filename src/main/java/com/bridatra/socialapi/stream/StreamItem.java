/*
 * A stream connection that can be connected, disconnected and asked whether it is connected.
 */
package com.bridatra.socialapi.stream;

public interface StreamItem<N> {

    boolean isConnected();

    void connect();

    void disconnect();
}
