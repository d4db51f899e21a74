package com.bridatra.touiteur.flymenu;

public interface FlyMenuMonitor {
    /**
     * Should be used to go back to the home screen.
     */
    void onFlyMenuGoHome();

    /**
     * Called when the user asks to search from the fly menu.
     */
    void onFlyMenuSearch();
}
