// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk.core;

public class EngineCore {

    private static final EngineCore instance = new EngineCore();
    private final ActionResultRecorder actionResultRecorder = new ActionResultRecorder();

    public static EngineCore getInstance() {
        return instance;
    }

    public ActionResultRecorder getActionResultRecorder() {
        return actionResultRecorder;
    }
}
