// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.system.classes;

import java.util.HashMap;
import java.util.Map;

public class EngineOptions {

    private final Map<String, Object> options;

    public EngineOptions(Map<String, Object> options) {
        this.options = options != null ? options : new HashMap<String, Object>();
    }

    public Object get(String key, Object defaultValue) {
        Object value = options.get(key);
        return value != null ? value : defaultValue;
    }
}
