/*
 * Builds a companion ad from its XML node in the constructor and then exposes it read-only. The
 * constructor reads the id, width and height attributes and the first StaticResource,
 * IFrameResource and HTMLResource child. It then gathers click-through, click-tracking and
 * Tracking URLs into one event set owned by this companion. isValid tells callers whether the
 * result can be displayed.
 */
package com.renlarix.vast.player.model.vo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.VastEvent;
import com.renlarix.vast.player.model.VastUtils;

import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

/**
 * A Companion ad: its size and one resource (static image, iframe or HTML), with its click and
 * tracking URLs.
 */
public class VastCompanion implements VastEvent.VastEventOwner
{
    /**
     * Holds events of every type together; getAllEvents returns this set itself, not a copy.
     */
    @NonNull
    private final Set<VastEvent> events = new HashSet<>();

    @Nullable
    private final String id;

    /**
     * Null when the attribute is missing or is not an integer; for example, width="300px" gives
     * null.
     */
    @Nullable
    private final Integer width;

    @Nullable
    private final Integer height;

    @Nullable
    private final String staticResource;

    @Nullable
    private final String staticResourceType;

    @Nullable
    private final String iFrameResource;

    @Nullable
    private final String htmlResource;

    VastCompanion(@NonNull final XPath xPath, @NonNull final Node companionNode)
            throws Exception {
        id = VastUtils.getStringNodeAttribute("id", companionNode);
        width = VastUtils.getIntNodeAttribute("width", companionNode);
        height = VastUtils.getIntNodeAttribute("height", companionNode);
        // With XPathConstants.NODE only the first matching child is returned, so any further
        // StaticResource elements are ignored.
        final Node staticNode = (Node) xPath.evaluate("StaticResource", companionNode, XPathConstants.NODE);
        if (staticNode != null) {
            // Both fields are final, so each branch must assign them exactly once. An empty
            // StaticResource gives a null resource but can still carry a creativeType.
            staticResource = VastUtils.getElementValue(staticNode);
            staticResourceType = VastUtils.getStringNodeAttribute("creativeType", staticNode);
        } else {
            staticResource = null;
            staticResourceType = null;
        }
        final Node iFrameNode = (Node) xPath.evaluate("IFrameResource", companionNode, XPathConstants.NODE);
        iFrameResource = iFrameNode == null ? null : VastUtils.getElementValue(iFrameNode);
        final Node htmlNode = (Node) xPath.evaluate("HTMLResource", companionNode, XPathConstants.NODE);
        htmlResource = htmlNode == null ? null : VastUtils.getElementValue(htmlNode);
        // These relative paths match only direct children of the companion element with these
        // names. Children with no non-blank URL text are skipped.
        VastUtils.addVastEvents(this, events, VastEvent.EventType.CompanionClickThrough, xPath, companionNode);
        VastUtils.addVastEvents(this, events, VastEvent.EventType.CompanionClickTracking, xPath, companionNode);
        // Tracking elements are looked for only under TrackingEvents, and each one is named by its
        // event attribute when it has one.
        final Node trackingEventsNode = (Node) xPath.evaluate("TrackingEvents", companionNode, XPathConstants.NODE);
        if (trackingEventsNode != null) {
            VastUtils.addVastEvents(this, events, VastEvent.EventType.Tracking, xPath, trackingEventsNode);
        }
    }

    /**
     * Valid when it has a positive size and at least one resource to show.
     */
    public boolean isValid() {
        // For example, width 300 and height 250 with only an HTMLResource is valid. Width 0 or a
        // missing height is invalid, whatever resources are present.
        return width != null && width > 0 && height != null && height > 0
                && (staticResource != null || iFrameResource != null || htmlResource != null);
    }

    @NonNull
    @Override
    public Set<VastEvent> getAllEvents() {
        return events;
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public Integer getWidth() {
        return width;
    }

    @Nullable
    public Integer getHeight() {
        return height;
    }

    @Nullable
    public String getStaticResource() {
        return staticResource;
    }

    @Nullable
    public String getStaticResourceType() {
        return staticResourceType;
    }

    @Nullable
    public String getIFrameResource() {
        return iFrameResource;
    }

    @Nullable
    public String getHtmlResource() {
        return htmlResource;
    }
}
