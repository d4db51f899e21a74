/*
 * Parses one VAST Verification element into the vendor attribute, any tracking events, an optional
 * JavaScript resource and the verification parameters text. Tracking events are collected into a
 * set owned by this object, which reports them through getAllEvents as an event owner. The
 * resource and its type are set together, so a JAVASCRIPT type always pairs with a
 * VastJavaScriptResource.
 */
package com.renlarix.vast.player.model.vo.verification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.VastEvent;
import com.renlarix.vast.player.model.VastUtils;

import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class VastVerification implements VastEvent.VastEventOwner
{
    //Tracking
    @NonNull
    private final Set<VastEvent> events = new HashSet<>();

    @NonNull
    private final String vendor;

    @Nullable
    private VastBaseVerificationResource resource;

    @Nullable
    private VastVerificationResourceType resourceType;

    @Nullable
    private final String verificationParameters;

    public VastVerification(@NonNull final XPath xPath, @NonNull final Node verificationNode)
            throws Exception {
        //read attrs
        vendor = VastUtils.getStringNodeAttribute("vendor", verificationNode);
        //TrackingEvents
        final Node trackingEventsNode = (Node) xPath.evaluate("TrackingEvents", verificationNode, XPathConstants.NODE);
        // Without a TrackingEvents child the event set stays empty rather than null.
        if (null != trackingEventsNode) {
            parseTrackingEventsNode(xPath, trackingEventsNode);
        }
        //JavaScriptResource
        final Node jsResourceNode = (Node) xPath.evaluate("JavaScriptResource", verificationNode, XPathConstants.NODE);
        // Only the first JavaScriptResource child is read; when there is none, resource and
        // resourceType both stay null.
        if (jsResourceNode != null) {
            resource = new VastJavaScriptResource(jsResourceNode);
            resourceType = VastVerificationResourceType.JAVASCRIPT;
        }
        //VerificationParameters
        final Node verificationParametersNode =
                (Node) xPath.evaluate("VerificationParameters", verificationNode, XPathConstants.NODE);
        if (verificationParametersNode != null) {
            verificationParameters = VastUtils.getElementValue(verificationParametersNode);
        } else {
            verificationParameters = null;
        }
    }

    private void parseTrackingEventsNode(@NonNull final XPath xPath, @NonNull final Node trackingEventsNode)
            throws Exception {
        //Tracking
        VastUtils.addVastEvents(this, events, VastEvent.EventType.Tracking, xPath, trackingEventsNode);
    }

    @NonNull
    @Override
    public Set<VastEvent> getAllEvents() {
        // Returns the live set field, not a copy.
        return events;
    }

    @NonNull
    public String getVendor() {
        return vendor;
    }

    @Nullable
    public VastBaseVerificationResource getResource() {
        return resource;
    }

    @Nullable
    public VastVerificationResourceType getResourceType() {
        return resourceType;
    }

    @Nullable
    public String getVerificationParameters() {
        return verificationParameters;
    }
}
