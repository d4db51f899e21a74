/*
 * Extends inline parsing with the settings found only on a VAST Wrapper element: three boolean
 * flags and the URI of the next VAST tag. The fields shared with inline content are filled by the
 * parent constructor before the wrapper attributes are read. The tag for that URI is attached
 * afterwards through the setter.
 */
package com.renlarix.vast.player.model.vo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.VastEvent;
import com.renlarix.vast.player.model.VastTag;
import com.renlarix.vast.player.model.VastUtils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class VastWrapper extends VastInline implements VastEvent.VastEventOwner
{
    //wrapper specific
    @Nullable
    private final Boolean followAdditionalWrappers;

    @Nullable
    private final Boolean allowMultipleAds;

    @Nullable
    private final Boolean fallbackOnNoAd;

    @Nullable
    private final String vastAdTagUri;

    /**
     * The only mutable field; it stays null until setWrapperVastTag is called, since the
     * constructor never sets it.
     */
    @Nullable
    private VastTag wrapperVastTag;

    VastWrapper(@Nullable final VastAd vastAd, @NonNull final XPath xPath, @NonNull final Node wrapperNode)
            throws Exception {
        super(vastAd, xPath, wrapperNode);
        //read attributes
        followAdditionalWrappers = VastUtils.getBoolNodeAttribute("followAdditionalWrappers", wrapperNode);
        allowMultipleAds = VastUtils.getBoolNodeAttribute("allowMultipleAds", wrapperNode);
        fallbackOnNoAd = VastUtils.getBoolNodeAttribute("fallbackOnNoAd", wrapperNode);
        //VASTAdTagURI
        final Node vastAdTagUriNode = (Node) xPath.evaluate("VASTAdTagURI", wrapperNode, XPathConstants.NODE);
        if (vastAdTagUriNode != null) {
            vastAdTagUri = VastUtils.getElementValue(vastAdTagUriNode);
        } else {
            vastAdTagUri = null;
        }
    }

    @Nullable
    public Boolean getFollowAdditionalWrappers() {
        return followAdditionalWrappers;
    }

    @Nullable
    public Boolean getAllowMultipleAds() {
        return allowMultipleAds;
    }

    @Nullable
    public Boolean getFallbackOnNoAd() {
        return fallbackOnNoAd;
    }

    @Nullable
    public String getVastAdTagUri() {
        return vastAdTagUri;
    }

    @Nullable
    public VastTag getWrapperVastTag() {
        return wrapperVastTag;
    }

    public void setWrapperVastTag(@Nullable final VastTag wrapperVastTag) {
        this.wrapperVastTag = wrapperVastTag;
    }
}
