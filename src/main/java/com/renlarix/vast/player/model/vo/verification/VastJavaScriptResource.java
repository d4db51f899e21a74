/*
 * Holds one JavaScriptResource from a verification block: its URI text, whether a browser is
 * optional, and its API framework. The constructor reads all three from the element and maps the
 * framework attribute onto the ApiFramework enum, which matches names without regard to case.
 */
package com.renlarix.vast.player.model.vo.verification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.vast.player.model.VastUtils;

import org.w3c.dom.Node;

public class VastJavaScriptResource extends VastBaseVerificationResource
{
    @NonNull
    private final String uri;

    @Nullable
    private final ApiFramework apiFramework;

    /**
     * Not final, but assigned only in the constructor, so it does not change after parsing.
     */
    private boolean browserOptional;

    VastJavaScriptResource(@NonNull final Node jsResourceNode)
            throws Exception {
        uri = VastUtils.getElementValue(jsResourceNode);
        final Boolean browserOptionalBool = VastUtils.getBoolNodeAttribute("browserOptional", jsResourceNode);
        if (browserOptionalBool != null) {
            browserOptional = browserOptionalBool;
        } else {
            //defaults
            browserOptional = false;
        }
        final String frameworkStr = VastUtils.getStringNodeAttribute("apiFramework", jsResourceNode);
        // Yields null when the attribute is missing or names no known framework.
        apiFramework = ApiFramework.fromValue(frameworkStr);
    }

    @NonNull
    public String getUri() {
        return uri;
    }

    @Nullable
    public ApiFramework getApiFramework() {
        return apiFramework;
    }

    public boolean isBrowserOptional() {
        return browserOptional;
    }

    public enum ApiFramework
    {
        OMID("omid");

        private final String value;

        private ApiFramework(final String value) {
            this.value = value;
        }

        /**
         * @return a string representation of this enum
         */
        @Nullable
        public final String getValue() {
            return value;
        }

        @Nullable
        public static ApiFramework fromValue(final String value)
                throws Exception {
            if (value == null) {
                return null;
            }

            // Compares case-insensitively, so "omid", "OMID" and "Omid" all give OMID, while any
            // other text such as "vpaid" gives null.
            for (final ApiFramework type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
