/*
 * Builds one parsed ad from a VAST Ad element by reading its id, sequence and adType attributes
 * and then wrapping its InLine or Wrapper child as the content. Each ad keeps a link to the ad
 * whose wrapper led to it, so a chain of ads can be walked from the newest back to the first
 * through those parent links. The query methods read only the content's creative list, picking out
 * the first linear part or the creatives that carry companions.
 */
package com.renlarix.vast.player.model.vo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.VastTag;
import com.renlarix.vast.player.model.VastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class VastAd
{
    @NonNull
    private final VastTag vastTag;

    @Nullable
    private final VastAd parentAd;

    @Nullable
    private final String id;

    @Nullable
    private final Integer sequence;

    @Nullable
    private final String adType;

    @Nullable
    private VastInline content;

    public VastAd(@NonNull final VastTag vastTag, @Nullable final VastAd parentAd, @NonNull final XPath xPath, @NonNull final Node vastNode)
            throws Exception {
        this.vastTag = vastTag;
        this.parentAd = parentAd;
        //read attrs
        id = VastUtils.getStringNodeAttribute("id", vastNode);
        sequence = VastUtils.getIntNodeAttribute("sequence", vastNode);
        final String adTypeStr = VastUtils.getStringNodeAttribute("adType", vastNode);
        // Because a missing attribute falls back to "video", adType is never null after
        // construction even though its getter is marked nullable.
        if (adTypeStr != null) {
            this.adType = adTypeStr;
        } else {
            //by default: adType="video"
            this.adType = "video";
        }
        //Inline
        final Node inlineNode = (Node) xPath.evaluate("InLine", vastNode, XPathConstants.NODE);
        if (inlineNode != null) {
            content = new VastInline(this, xPath, inlineNode);
        }
        //Wrapper
        final Node wrapperNode = (Node) xPath.evaluate("Wrapper", vastNode, XPathConstants.NODE);
        if (wrapperNode != null) {
            content = new VastWrapper(this, xPath, wrapperNode);
        }
    }

    @Nullable
    public VastLinear getFirstAdLinear()
            throws Exception {
        if (content == null) {
            return null;
        }

        final List<VastCreative> creativeList = content.creativeList;
        if (creativeList.isEmpty()) {
            return null;
        }

        // Creatives are scanned in list order and null entries are skipped; the first creative
        // with a Linear wins, e.g. with creatives [companion-only, linear L1, linear L2] the
        // result is L1.
        for (final VastCreative creative : content.creativeList) {
            if (creative != null) {
                final VastLinear vastLinear = creative.getLinear();
                if (vastLinear != null) {
                    return vastLinear;
                }
            }
        }
        return null;
    }

    @NonNull
    public List<VastCreative> getAllCreativesWithCompanionAds()
            throws Exception {
        final List<VastCreative> creativesWithCompanionAds = new ArrayList<>();
        if (content == null) {
            return creativesWithCompanionAds;
        }

        final List<VastCreative> creativeList = content.creativeList;
        if (creativeList.isEmpty()) {
            return creativesWithCompanionAds;
        }

        for (final VastCreative creative : content.creativeList) {
            if (creative != null) {
                final List<VastCompanion> companionList = creative.getCompanionList();
                // A creative is kept only if it has at least one companion, and VastCreative
                // stores companions only after they pass its validity check.
                if (!companionList.isEmpty()) {
                    creativesWithCompanionAds.add(creative);
                }
            }
        }

        return creativesWithCompanionAds;
    }

    @NonNull
    public Iterator<VastAd> getAdsChainIterator(final boolean skipLatestAd)
            throws Exception {
        // Walks parent links upward: for C whose parent is B whose parent is A, skipLatestAd false
        // yields C, B, A and true yields B, A; next must only be called after hasNext returns
        // true, since the cursor is null once the chain ends.
        return new Iterator<VastAd>() {
            VastAd itAd = skipLatestAd ? getParentAd() : VastAd.this;

            @NonNull
            @Override
            public VastAd next() {
                final VastAd prevAd = itAd;
                itAd = prevAd.getParentAd();
                return prevAd;
            }

            @Override
            public boolean hasNext() {
                return itAd != null;
            }
        };
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public Integer getSequence() {
        return sequence;
    }

    @Nullable
    public String getAdType() {
        return adType;
    }

    @Nullable
    public VastInline getContent() {
        return content;
    }

    public boolean hasWrapperContent() {
        return content instanceof VastWrapper;
    }

    @NonNull
    public VastTag getVastTag() {
        return vastTag;
    }

    @Nullable
    public VastAd getParentAd() {
        return parentAd;
    }
}
