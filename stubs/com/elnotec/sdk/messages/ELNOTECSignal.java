// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.sdk.messages;

import com.elnotec.sdk.regions.SignalOriginType;

import java.io.Serializable;

public class ELNOTECSignal implements Serializable {

    private final String id;
    private final String name;
    private final SignalOriginType type;

    public ELNOTECSignal(String id, String name, SignalOriginType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SignalOriginType getType() {
        return type;
    }

    public String getTypeDescription() {
        return type != null ? type.name().toLowerCase() : "";
    }
}
