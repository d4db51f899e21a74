/*
 * Enforces call order for SDK initialization and for each ad's lifecycle by recording reached
 * states in lists and throwing SdkStateException from the mark methods when a step comes too
 * early, repeats, or follows failure or destruction. SDK-wide states live in one static list
 * shared by all instances, while each instance has its own list starting at NEW. A load needs the
 * SDK marked initialized and may be attempted once, and a show needs LOADED and may be attempted
 * once. FAILED blocks the load and show steps, and DESTROYED blocks every mark except
 * markDestroyed itself.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.exception.SdkStateException;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains methods for marking state on the ad instance.  Provides ability to ensure we throw an exception when functions are called in invalid/unexpected sequences.
 *
 */
public final class AdLifecycle {
    /**
     * Holds at most one INITIALIZATION_ATTEMPTED and one INITIALIZED, since each static mark
     * method throws on a repeat while holding this list's lock.
     */
    private static List<AdState> sdkStates = new ArrayList<>();
    private List<AdState> adStates;

    public AdLifecycle() {
        adStates = new ArrayList<AdState>();
        adStates.add(AdState.NEW);
    }

    //Marks that the Valvonex init has been called
    public static void markInitializationAttempted() throws SdkStateException {
        synchronized (sdkStates) {
            if (sdkStates.contains(AdState.INITIALIZATION_ATTEMPTED)) {
                throw new SdkStateException("Initialization already attempted on SDK");
            }
            sdkStates.add(AdState.INITIALIZATION_ATTEMPTED);
        }
    }

    //Marks that the SDK successfully initialized
    public static void markInitialized() throws SdkStateException {
        synchronized (sdkStates) {
            if (sdkStates.contains(AdState.INITIALIZED)) {
                throw new SdkStateException("SDK has already been initialized");
            }
            sdkStates.add(AdState.INITIALIZED);
        }
    }

    /**
     * Mark an ad's load as having been attempted
     *
     * @throws SdkStateException thrown if the sdk is not initialized or the ad is in an invalid state
     */
    public final void markLoadAttempted() throws SdkStateException {
        // The SDK check runs first, so a load on an uninitialized SDK fails with that message even
        // if the ad was also destroyed.
        synchronized (adStates) {
            if (!sdkStates.contains(AdState.INITIALIZED)) {
                throw new SdkStateException("SDK has not been initialized");
            }
            checkNotDestroyed();
            checkNotFailed();

            if (adStates.contains(AdState.LOAD_ATTEMPTED)) {
                throw new SdkStateException("Load has already been attempted on ad");
            }
            adStates.add(AdState.LOAD_ATTEMPTED);
        }
    }
    /**
     * There is no LOAD_ATTEMPTED check here, and repeated calls add LOADED again; only destruction
     * or failure rejects it.
     */
    public final void markLoaded() throws SdkStateException {
        synchronized (adStates) {
            checkNotDestroyed();
            checkNotFailed();
            adStates.add(AdState.LOADED);
        }
    }

    public final void markShowAttempted() throws SdkStateException {
        synchronized (adStates) {
            checkNotDestroyed();
            checkNotFailed();
            if (!adStates.contains(AdState.LOADED)) {
                throw new SdkStateException("Ad has not been loaded");
            }
            if (adStates.contains(AdState.SHOW_ATTEMPTED)) {
                throw new SdkStateException("Show has already been attempted on ad");
            }
            adStates.add(AdState.SHOW_ATTEMPTED);
        }
    }

    public final void markShowing() throws SdkStateException {
        synchronized (adStates) {
            checkNotDestroyed();
            checkNotFailed();
            adStates.add(AdState.SHOWING);
        }
    }

    /**
     * Allowed after failure, so a failed ad can still be dismissed; only destruction rejects it.
     */
    public final void markDismissed() throws SdkStateException {
        synchronized (adStates) {
            checkNotDestroyed();
            adStates.add(AdState.DISMISSED);
        }
    }

    /**
     * FAILED is recorded once and repeat calls do nothing, unless the ad is destroyed, in which
     * case the call throws.
     */
    public final void markFailed() throws SdkStateException {
        synchronized (adStates) {
            checkNotDestroyed();
            if (!adStates.contains(AdState.FAILED)) {
                adStates.add(AdState.FAILED);
            }
        }
    }

    /**
     * Never throws and records DESTROYED at most once, so it can be called from any state.
     */
    public final void markDestroyed() {
        synchronized (adStates) {
            if (!adStates.contains(AdState.DESTROYED)) {
                adStates.add(AdState.DESTROYED);
            }
        }
    }

    /**
     * Neither check takes a lock itself; both are only called from methods that already hold the
     * adStates lock.
     */
    private void checkNotFailed() throws SdkStateException {
        if (adStates.contains(AdState.FAILED)) {
            throw new SdkStateException("Ad has already failed");
        }
    }

    private void checkNotDestroyed() throws SdkStateException {
        if (adStates.contains(AdState.DESTROYED)) {
            throw new SdkStateException("Ad was already destroyed");
        }
    }

    /**
     * The first two values go only into the static SDK list; the rest describe a single ad.
     */
    enum AdState {
        INITIALIZATION_ATTEMPTED,
        INITIALIZED,
        NEW,
        LOAD_ATTEMPTED,
        LOADED,
        SHOW_ATTEMPTED,
        SHOWING,
        DISMISSED,
        FAILED,
        DESTROYED
    }
}
