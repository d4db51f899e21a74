package com.bridatra.touiteur.touits;

import com.bridatra.touiteur.RestorableTouitPos;

/**
 * Told once {@link TouitListManager} scrolled its list back to a saved position.
 */
public interface TouitHolderPositionListener {
    /**
     * The holder is passed, so one listener can serve several lists.
     */
    void onPositionRestored(TouitListManager<?, ?> holder, RestorableTouitPos position);
}
