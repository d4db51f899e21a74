// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.system.exceptions;

public class ELNOTECEngineNotRunningException extends Exception {
    public ELNOTECEngineNotRunningException() {
        super();
    }
}
