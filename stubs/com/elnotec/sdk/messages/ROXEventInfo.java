// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk.messages;

import android.location.Location;

import java.io.Serializable;

public class ROXEventInfo implements Serializable {

    private final ELNOTECAction action;
    private final ELNOTECSignal signal;
    private final transient Location eventLocation;

    public ROXEventInfo(ELNOTECAction action, ELNOTECSignal signal, Location eventLocation) {
        this.action = action;
        this.signal = signal;
        this.eventLocation = eventLocation;
    }

    public ELNOTECAction getELNOTECAction() {
        return action;
    }

    public ELNOTECSignal getELNOTECSignal() {
        return signal;
    }

    public Location getEventLocation() {
        return eventLocation;
    }
}
