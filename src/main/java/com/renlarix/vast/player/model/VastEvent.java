package com.renlarix.vast.player.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

/**
 * One URL a VAST document asks to be called when something happens: an impression, an error, a
 * tracking event (start, firstQuartile, ...) or a click.
 */
public class VastEvent {

    /** Holds the events parsed from its part of the document. */
    public interface VastEventOwner {
        @NonNull
        Set<VastEvent> getAllEvents();
    }

    public enum EventType {
        /**
         * Each tag name equals the constant's name, with the case of the XML element.
         */
        Impression("Impression"),
        Error("Error"),
        Tracking("Tracking"),
        ClickThrough("ClickThrough"),
        ClickTracking("ClickTracking"),
        CompanionClickThrough("CompanionClickThrough"),
        CompanionClickTracking("CompanionClickTracking");

        private final String tagName;

        EventType(final String tagName) {
            this.tagName = tagName;
        }

        /** The XML element the events of this type are read from. */
        @NonNull
        public String getTagName() {
            return tagName;
        }
    }

    @NonNull
    private final VastEventOwner owner;
    @NonNull
    private final EventType type;
    @NonNull
    private final String name;
    @NonNull
    private final String url;
    /**
     * Null when the event carries no offset.
     */
    @Nullable
    private final String offset;

    /**
     * There is no equals or hashCode, so a Set keeps two events with the same URL as distinct
     * objects.
     */
    public VastEvent(@NonNull final VastEventOwner owner, @NonNull final EventType type, @NonNull final String name,
                     @NonNull final String url, @Nullable final String offset) {
        this.owner = owner;
        this.type = type;
        this.name = name;
        this.url = url;
        this.offset = offset;
    }

    @NonNull
    public VastEventOwner getOwner() {
        return owner;
    }

    @NonNull
    public EventType getType() {
        return type;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getOffset() {
        return offset;
    }
}
