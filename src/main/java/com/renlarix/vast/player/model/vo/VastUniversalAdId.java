package com.renlarix.vast.player.model.vo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.VastUtils;

import org.w3c.dom.Node;

/**
 * A UniversalAdId: the registry and the creative's id in it (an idValue attribute in VAST 4.0,
 * the element text from 4.1).
 */
public class VastUniversalAdId
{
    @Nullable
    private final String idRegistry;

    @Nullable
    private final String idValue;

    VastUniversalAdId(@NonNull final Node universalAdIdNode) {
        idRegistry = VastUtils.getStringNodeAttribute("idRegistry", universalAdIdNode);
        final String attributeValue = VastUtils.getStringNodeAttribute("idValue", universalAdIdNode);
        // A present idValue attribute wins; only without it is the element text used, trimmed, and
        // null when blank.
        idValue = attributeValue != null ? attributeValue : VastUtils.getElementValue(universalAdIdNode);
    }

    @Nullable
    public String getIdRegistry() {
        return idRegistry;
    }

    @Nullable
    public String getIdValue() {
        return idValue;
    }
}
