/*
 * Parses one VAST Creative element into its attributes, universal ad ids, an optional linear part
 * and a list of companion ads. The constructor reads each piece in turn from direct children of
 * the creative node. Companions go through a separate pass that drops invalid entries and logs
 * failures instead of failing the whole creative. The lists are filled once here and handed out as
 * they are.
 */
package com.renlarix.vast.player.model.vo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.StabilityHelper;
import com.renlarix.vast.player.model.VastUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastCreative
{
    @NonNull
    private final List<VastUniversalAdId> universalAdIdList = new ArrayList<>();

    @NonNull
    private final List<VastCompanion> companionList = new ArrayList<>();

    @Nullable
    private final String id;

    @Nullable
    private final String adId;

    @Nullable
    private final Integer sequence;

    @Nullable
    private final String apiFramework;

    @Nullable
    private final VastLinear linear;

    @Nullable
    private final String companionAdsRequiredMode;

    VastCreative(@NonNull final XPath xPath, @NonNull final Node creativeNode)
            throws Exception {
        //read attrs
        id = VastUtils.getStringNodeAttribute("id", creativeNode);
        adId = VastUtils.getStringNodeAttribute("adId", creativeNode);
        sequence = VastUtils.getIntNodeAttribute("sequence", creativeNode);
        apiFramework = VastUtils.getStringNodeAttribute("apiFramework", creativeNode);

        //UniversalAdId
        final NodeList universalAdIdNodeList =
                (NodeList) xPath.evaluate("UniversalAdId", creativeNode, XPathConstants.NODESET);
        // Each UniversalAdId child becomes one entry, kept in document order; an exception from
        // any of them ends construction.
        if (null != universalAdIdNodeList) {
            for (int i = 0; i < universalAdIdNodeList.getLength(); i++) {
                final Node universalAdIdNode = universalAdIdNodeList.item(i);
                universalAdIdList.add(new VastUniversalAdId(universalAdIdNode));
            }
        }
        //Linear
        final Node linearNode = (Node) xPath.evaluate("Linear", creativeNode, XPathConstants.NODE);
        if (linearNode != null) {
            linear = new VastLinear(xPath, linearNode);
        } else {
            linear = null;
        }
        //CompanionAds
        final Node companionsNode = (Node) xPath.evaluate("CompanionAds", creativeNode, XPathConstants.NODE);
        if (companionsNode != null) {
            // Holds the required attribute of CompanionAds as plain text; it stays null when the
            // creative has no CompanionAds element.
            companionAdsRequiredMode = VastUtils.getStringNodeAttribute("required", companionsNode);
            parseCompanionsNode(xPath, companionsNode);
        } else {
            companionAdsRequiredMode = null;
        }
    }

    private void parseCompanionsNode(@NonNull final XPath xPath, @NonNull final Node companionsNode)
            throws Exception {
        //Companion
        final NodeList companionsNodeList =
                (NodeList) xPath.evaluate("Companion", companionsNode, XPathConstants.NODESET);
        if (null == companionsNodeList) {
            return;
        }

        for (int i = 0; i < companionsNodeList.getLength(); i++) {
            // Each companion is built in its own try block, so one malformed Companion is logged
            // and skipped while the rest still load; e.g. three companions where the second throws
            // leave the first and third, provided each is valid.
            try {
                final VastCompanion companion = new VastCompanion(xPath, companionsNodeList.item(i));
                if (companion.isValid()) {
                    companionList.add(companion);
                }
            } catch (Exception ex) {
                StabilityHelper.logException(this, ex);
            }
        }
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getAdId() {
        return adId;
    }

    @Nullable
    public VastLinear getLinear() {
        return linear;
    }

    /**
     * Returns the list field itself, so callers see the same instance the constructor filled.
     */
    @NonNull
    public List<VastCompanion> getCompanionList() {
        return companionList;
    }
}
