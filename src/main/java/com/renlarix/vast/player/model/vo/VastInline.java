/*
 * Parses the shared content of an InLine or Wrapper element in the constructor. It reads the
 * system, title and description texts, puts impression and error URLs into one event set, and
 * builds one VastCreative per Creatives/Creative node and one VastVerification per verification
 * node. The lists and the set are filled once and returned as they are by the getters. vastAd
 * links back to the enclosing ad and may be null.
 */
package com.renlarix.vast.player.model.vo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.VastEvent;
import com.renlarix.vast.player.model.VastUtils;
import com.renlarix.vast.player.model.vo.verification.VastVerification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The content of an InLine ad (also the shared part of a Wrapper): its system and title, the
 * impression and error URLs, the creatives and the verification scripts.
 */
public class VastInline implements VastEvent.VastEventOwner
{
    /**
     * Package-private, unlike the other fields, so classes in this package can reach it directly.
     * The creatives keep document order.
     */
    @NonNull
    final List<VastCreative> creativeList = new ArrayList<>();

    @NonNull
    private final Set<VastEvent> events = new HashSet<>();

    @NonNull
    private final List<VastVerification> verificationList = new ArrayList<>();

    @Nullable
    private final VastAd vastAd;

    @Nullable
    private final String adSystem;

    @Nullable
    private final String adTitle;

    @Nullable
    private final String description;

    VastInline(@Nullable final VastAd vastAd, @NonNull final XPath xPath, @NonNull final Node contentNode)
            throws Exception {
        this.vastAd = vastAd;
        adSystem = textOf(xPath, "AdSystem", contentNode);
        adTitle = textOf(xPath, "AdTitle", contentNode);
        description = textOf(xPath, "Description", contentNode);
        //Impression and Error
        VastUtils.addVastEvents(this, events, VastEvent.EventType.Impression, xPath, contentNode);
        // Only direct Impression and Error children with non-blank text become events. They are
        // named by their element name unless they carry an event attribute.
        VastUtils.addVastEvents(this, events, VastEvent.EventType.Error, xPath, contentNode);
        //Creatives
        final NodeList creativeNodes = (NodeList) xPath.evaluate("Creatives/Creative", contentNode, XPathConstants.NODESET);
        if (creativeNodes != null) {
            for (int i = 0; i < creativeNodes.getLength(); i++) {
                // An exception thrown while parsing any one creative propagates out of this
                // constructor, so no VastInline is built.
                creativeList.add(new VastCreative(xPath, creativeNodes.item(i)));
            }
        }
        //AdVerifications: in the content (VAST 4) or in an extension (VAST 3)
        NodeList verificationNodes = (NodeList) xPath.evaluate("AdVerifications/Verification", contentNode, XPathConstants.NODESET);
        // The extension path is read only when the direct path finds nothing. For example, 2
        // verifications under AdVerifications and 1 under Extensions yield a list of 2.
        if (verificationNodes == null || verificationNodes.getLength() == 0) {
            verificationNodes = (NodeList) xPath.evaluate("Extensions/Extension/AdVerifications/Verification", contentNode,
                    XPathConstants.NODESET);
        }
        if (verificationNodes != null) {
            for (int i = 0; i < verificationNodes.getLength(); i++) {
                verificationList.add(new VastVerification(xPath, verificationNodes.item(i)));
            }
        }
    }

    @Nullable
    private static String textOf(@NonNull final XPath xPath, @NonNull final String name, @NonNull final Node parent)
            throws Exception {
        // Takes the first matching child only; a missing element or blank text gives null.
        final Node node = (Node) xPath.evaluate(name, parent, XPathConstants.NODE);
        return node == null ? null : VastUtils.getElementValue(node);
    }

    @NonNull
    @Override
    public Set<VastEvent> getAllEvents() {
        // Returns the live set, so changes made by callers are visible to every other holder of
        // this object.
        return events;
    }

    @NonNull
    public List<VastCreative> getCreativeList() {
        return creativeList;
    }

    @NonNull
    public List<VastVerification> getVerificationList() {
        return verificationList;
    }

    @Nullable
    public VastAd getVastAd() {
        return vastAd;
    }

    @Nullable
    public String getAdSystem() {
        return adSystem;
    }

    @Nullable
    public String getAdTitle() {
        return adTitle;
    }

    @Nullable
    public String getDescription() {
        return description;
    }
}
