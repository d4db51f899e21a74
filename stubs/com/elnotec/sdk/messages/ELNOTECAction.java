// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk.messages;

import com.elnotec.sdk.actions.ActionTriggerEvent;

import java.io.Serializable;

public class ELNOTECAction implements Serializable {

    private final String id;
    private final String correlationId;
    private final ActionTriggerEvent triggerEvent;

    public ELNOTECAction(String id, String correlationId, ActionTriggerEvent triggerEvent) {
        this.id = id;
        this.correlationId = correlationId;
        this.triggerEvent = triggerEvent;
    }

    public String getId() {
        return id;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public ActionTriggerEvent getTriggerEvent() {
        return triggerEvent;
    }
}
