// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk.external;

public class ROXConsts {
    public static final String ENGINE_OPTIONS_MUTE_LOGGING = "engine_options_mute_logging";
    public static final String ENGINE_OPTIONS_MUTE_BLUETOOTH_OFF_ALERT = "engine_options_mute_bluetooth_off_alert";
    public static final String ENGINE_OPTIONS_START_LIMIT_AD_TARGETING = "engine_options_start_limit_ad_targeting";
    public static final String ENGINE_OPTIONS_START_LOCATION_DEACTIVATED = "engine_options_start_location_deactivated";
}
