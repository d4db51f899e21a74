package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;

/**
 * Represents an ad event which can be dispatched to ad listeners interested in receiving such events.
 *
 */
public final class AdEvent {

    /**
     * The type of event.
     */
    public enum EventType {
        /**
         * Ad has been loaded.
         */
        LOADED,

        /**
         * Ad has failed to load.
         */
        FAILED_TO_LOAD,

        /**
         * Ad has been rendered.
         */
        RENDERED,

        /**
         * Ad has failed to be rendered.
         */
        FAILED_TO_RENDER,

        /**
         * Ad has been clicked.
         */
        CLICKED,

        /**
         * Banner has been expanded.
         */
        EXPANDED,

        /**
         * Banner has collapsed.
         */
        COLLAPSED,

        /**
         * A video ad has started playing.
         */
        VIDEO_STARTED,

        /**
         * A video ad has completed.
         */
        VIDEO_COMPLETED,

        /**
         * Ad has been dismissed from the view hierarchy.
         */
        DISMISSED
        }

    public EventType type;
    /**
     * Defaults to UNKNOWN when an event is created without a reason.
     */
    public Reason reason = Reason.UNKNOWN;

    public AdEvent(EventType type) {
        this.type = type;
    }

    public AdEvent(EventType type, Reason reason) {
        this.type = type;
        this.reason = reason;
    }
}
