// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk.core;

import com.elnotec.sdk.actions.TriggerSignal;
import com.elnotec.system.logging.ROXLog;

/** No ELNOTEC server here: action results are only logged. */
public class ActionResultRecorder {
    public void recordActionResult(String status, String actionId, String correlationId, TriggerSignal signal, boolean immediate) {
        ROXLog.debug("Action result " + status + " for action " + actionId);
    }
}
