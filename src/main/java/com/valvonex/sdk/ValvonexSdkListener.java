package com.valvonex.sdk;

/**
 * Receives the outcome of {@link ValvonexSdk#init}.
 */
public interface ValvonexSdkListener {

    void onSdkInitialized();

    void onSdkFailedToInitialize(Reason reason);
}
