package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The "mod" value of the bootstrap response as it travels in JSON; ModeDefinition is its meaning.
 */
public enum Mode {
    @SerializedName("1")
    Publisher,
    @SerializedName("2")
    Agency,
    @SerializedName("3")
    Advertiser;

    public ModeDefinition toDefinition() {
        // This maps by position: ModeDefinition must list matching constants in the same order, or
        // the index can run past its end.
        return ModeDefinition.values()[ordinal()];
    }
}
