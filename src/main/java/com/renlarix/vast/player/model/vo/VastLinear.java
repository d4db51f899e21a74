/*
 * Parses one Linear element of a VAST document into plain values. The skipoffset attribute and the
 * Duration text are kept as raw strings. Each MediaFiles/MediaFile child that has text becomes one
 * MediaFile. Tracking and click URLs become VastEvent objects, with this instance passed as their
 * owner. All reading happens in the constructor through the XPath it is given, so each getter
 * returns what was read there, and the list and set getters hand out the internal collections
 * themselves.
 */
package com.renlarix.vast.player.model.vo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.VastEvent;
import com.renlarix.vast.player.model.VastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Linear creative: duration, skip offset, media files, tracking events and clicks.
 */
public class VastLinear implements VastEvent.VastEventOwner
{
    /** One MediaFile element. */
    public static class MediaFile {
        @NonNull
        private final String url;
        @Nullable
        private final String type;
        @Nullable
        private final String delivery;
        @Nullable
        private final Integer width;
        @Nullable
        private final Integer height;
        @Nullable
        private final Integer bitrate;

        /**
         * The url is the element text that VastLinear has already read; the five attributes are
         * read from the same node and each may be null.
         */
        MediaFile(@NonNull final String url, @NonNull final Node node) {
            this.url = url;
            type = VastUtils.getStringNodeAttribute("type", node);
            delivery = VastUtils.getStringNodeAttribute("delivery", node);
            width = VastUtils.getIntNodeAttribute("width", node);
            height = VastUtils.getIntNodeAttribute("height", node);
            bitrate = VastUtils.getIntNodeAttribute("bitrate", node);
        }

        @NonNull
        public String getUrl() {
            return url;
        }

        @Nullable
        public String getType() {
            return type;
        }

        @Nullable
        public String getDelivery() {
            return delivery;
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
        public Integer getBitrate() {
            return bitrate;
        }
    }

    @NonNull
    private final Set<VastEvent> events = new HashSet<>();

    @NonNull
    private final List<MediaFile> mediaFileList = new ArrayList<>();

    @Nullable
    private final String duration;

    @Nullable
    private final String skipOffset;

    /**
     * Any exception from XPath evaluation passes straight to the caller. A Linear with no
     * Duration, MediaFiles, TrackingEvents or VideoClicks still builds, leaving those values null
     * or empty.
     */
    VastLinear(@NonNull final XPath xPath, @NonNull final Node linearNode)
            throws Exception {
        skipOffset = VastUtils.getStringNodeAttribute("skipoffset", linearNode);
        final Node durationNode = (Node) xPath.evaluate("Duration", linearNode, XPathConstants.NODE);
        // Duration stays unparsed text, and is null when the element is absent.
        duration = durationNode == null ? null : VastUtils.getElementValue(durationNode);
        //MediaFiles
        final NodeList mediaFileNodes = (NodeList) xPath.evaluate("MediaFiles/MediaFile", linearNode, XPathConstants.NODESET);
        if (mediaFileNodes != null) {
            for (int i = 0; i < mediaFileNodes.getLength(); i++) {
                final Node mediaFileNode = mediaFileNodes.item(i);
                final String url = VastUtils.getElementValue(mediaFileNode);
                // MediaFile elements whose value is null are skipped, so the list can be shorter
                // than the node set.
                if (url != null) {
                    mediaFileList.add(new MediaFile(url, mediaFileNode));
                }
            }
        }
        //TrackingEvents
        final Node trackingEventsNode = (Node) xPath.evaluate("TrackingEvents", linearNode, XPathConstants.NODE);
        if (trackingEventsNode != null) {
            // Tracking events are added to the same events set that the click events below also go
            // into.
            VastUtils.addVastEvents(this, events, VastEvent.EventType.Tracking, xPath, trackingEventsNode);
        }
        //VideoClicks
        final Node videoClicksNode = (Node) xPath.evaluate("VideoClicks", linearNode, XPathConstants.NODE);
        if (videoClicksNode != null) {
            // The same VideoClicks node is read twice, once per event type, so click-through and
            // click-tracking URLs both end up in the one events set.
            VastUtils.addVastEvents(this, events, VastEvent.EventType.ClickThrough, xPath, videoClicksNode);
            VastUtils.addVastEvents(this, events, VastEvent.EventType.ClickTracking, xPath, videoClicksNode);
        }
    }

    @NonNull
    @Override
    public Set<VastEvent> getAllEvents() {
        // This is the set filled by the constructor, so changes a caller makes to it change this
        // object.
        return events;
    }

    @NonNull
    public List<MediaFile> getMediaFileList() {
        return mediaFileList;
    }

    @Nullable
    public String getDuration() {
        return duration;
    }

    @Nullable
    public String getSkipOffset() {
        return skipOffset;
    }
}
