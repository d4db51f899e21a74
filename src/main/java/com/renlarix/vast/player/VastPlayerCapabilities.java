/*
 * Tracks which player capabilities are enabled, starting with icon, autoplay and muted autoplay.
 * Those three are locked, so callers can toggle only other capabilities, and getCapabilities
 * returns the live set rather than a snapshot.
 */
package com.renlarix.vast.player;

import com.renlarix.vast.player.model.VastPlayerCapability;

import java.util.HashSet;
import java.util.Set;

public class VastPlayerCapabilities {
    /**
     * Capabilities that changeCapability ignores, filled once in the static block below.
     */
    private static final Set<VastPlayerCapability> restrictedCapabilitiesToChange = new HashSet();
    private final Set<VastPlayerCapability> capabilities = new HashSet();

    static {
        restrictedCapabilitiesToChange.add(VastPlayerCapability.ICON);
        restrictedCapabilitiesToChange.add(VastPlayerCapability.AUTOPLAY);
        restrictedCapabilitiesToChange.add(VastPlayerCapability.MUTED_AUTOPLAY);
    }

    public VastPlayerCapabilities() {
        this.capabilities.add(VastPlayerCapability.ICON);
        this.capabilities.add(VastPlayerCapability.AUTOPLAY);
        this.capabilities.add(VastPlayerCapability.MUTED_AUTOPLAY);
    }

    public void changeCapability(VastPlayerCapability capability, boolean enabled) {
        // A locked capability stays as it is, so changeCapability(AUTOPLAY, false) leaves autoplay
        // enabled.
        if (!restrictedCapabilitiesToChange.contains(capability)) {
            if (enabled) {
                this.capabilities.add(capability);
            } else {
                this.capabilities.remove(capability);
            }
        }
    }

    public Set<VastPlayerCapability> getCapabilities() {
        return this.capabilities;
    }
}
