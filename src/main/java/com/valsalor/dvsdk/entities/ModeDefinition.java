package com.valsalor.dvsdk.entities;

/**
 * Operating mode definitions.
 */
public enum ModeDefinition {

    /**
     * Publisher mode enabled.
     */
    PublisherMode("1"),

    /**
     * Agency mode enabled.
     */
    AgencyMode("2"),

    /**
     * Advertiser mode enabled.
     */
    AdvertiserMode("3");


    /**
     * Wire code sent for this mode; toString returns it, so string concatenation yields the code
     * rather than the constant name.
     */
    private final String value;

    ModeDefinition(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Gets the corresponding enum value.
     *
     * @param text The string to be parsed.
     * @return Mode definition instance.
     */
    public static ModeDefinition fromString(String text) {
        // Matches on the wire code, not the constant name; null, empty or unknown input returns
        // null, so callers must handle a missing mode.
        if (text != null) {
            for (ModeDefinition definition : ModeDefinition.values()) {
                if (text.equalsIgnoreCase(definition.value)) {
                    return definition;
                }
            }
        }
        return null;
    }

}
