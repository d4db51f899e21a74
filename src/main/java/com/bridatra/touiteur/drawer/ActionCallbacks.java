package com.bridatra.touiteur.drawer;

public interface ActionCallbacks {

    void onStart3();

    void onStop2();

    /** the drawer's Home entry was picked */
    void openHome();

    /** the drawer's Search entry was picked */
    void openSearch();

    /** the drawer's Favorites entry was picked */
    void openFavorites();
}
