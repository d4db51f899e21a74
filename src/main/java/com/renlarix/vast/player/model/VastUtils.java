package com.renlarix.vast.player.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading of VAST XML nodes: attributes, element text and tracking URLs.
 */
public final class VastUtils {

    private VastUtils() {
    }

    @Nullable
    public static String getStringNodeAttribute(@NonNull final String name, @NonNull final Node node) {
        // DOM gives attributes only for elements; any other node type has none and yields null.
        if (node.getAttributes() == null) {
            return null;
        }
        final Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /** Null when the attribute is missing or not a number. */
    @Nullable
    public static Integer getIntNodeAttribute(@NonNull final String name, @NonNull final Node node) {
        final String value = getStringNodeAttribute(name, node);
        if (value == null) {
            return null;
        }
        try {
            // Trimmed, so " 300 " gives 300; "300px", "3.5" or a value past the int range give
            // null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Null when the attribute is missing; "true" or "1" (any case) is true. */
    @Nullable
    public static Boolean getBoolNodeAttribute(@NonNull final String name, @NonNull final Node node) {
        final String value = getStringNodeAttribute(name, node);
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        // Any other present value, such as "yes" or "2", gives false, not null.
        return "true".equalsIgnoreCase(trimmed) || "1".equals(trimmed);
    }

    /** The element's text (CDATA included), trimmed; null when empty. */
    @Nullable
    public static String getElementValue(@NonNull final Node node) {
        final String text = node.getTextContent();
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        // Whitespace-only text counts as missing, so callers see null rather than blank.
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Adds one event of the given type for each child element of the node that holds a URL; the
     * event's name is the child's "event" attribute (Tracking) or, when there is none, the child's
     * element name.
     */
    public static void addVastEvents(@NonNull final VastEvent.VastEventOwner owner, @NonNull final Set<VastEvent> events,
                                     @NonNull final VastEvent.EventType type, @NonNull final XPath xPath,
                                     @NonNull final Node parentNode)
            throws Exception {
        // Matches direct children of parentNode with the type's tag name, not deeper descendants.
        final NodeList nodes = (NodeList) xPath.evaluate(type.getTagName(), parentNode, XPathConstants.NODESET);
        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            final String url = getElementValue(node);
            // An element with blank text adds no event.
            if (url == null) {
                continue;
            }
            String name = getStringNodeAttribute("event", node);
            if (name == null) {
                // Without an event attribute, the element name itself becomes the event name.
                name = node.getNodeName();
            }
            // offset is passed as written and is null when the attribute is absent.
            events.add(new VastEvent(owner, type, name, url, getStringNodeAttribute("offset", node)));
        }
    }
}
