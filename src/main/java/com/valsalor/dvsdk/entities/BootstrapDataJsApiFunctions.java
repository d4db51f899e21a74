/*
 * Holds five strings that Gson reads from the bootstrap's nested "jse" object by their short keys;
 * each getter returns a value as stored, or null when its key was absent.
 */
package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

public class BootstrapDataJsApiFunctions
{

    @SerializedName("gimp")
    private String getImpressionIdFunction;
    @SerializedName("fipx")
    private String fireSdkRenderedFunction;
    @SerializedName("inf")
    private String getTagInfoFunction;
    @SerializedName("infq")
    private String getTagInfoQueryFunction;
    @SerializedName("comp")
    private String addCompanionIdFunction;

    public String getGetImpressionIdFunction() {
        return getImpressionIdFunction;
    }

    public String getFireSdkRenderedFunction() {
        return fireSdkRenderedFunction;
    }

    /**
     * Returns the value read from the "infq" key.
     */
    public String getGetTagInfoQueryKey() {
        return getTagInfoQueryFunction;
    }

    public String getAddCompanionIdFunction() {
        return addCompanionIdFunction;
    }
}
