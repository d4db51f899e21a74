package com.bridatra.touiteur.drawer;

public interface ActionCallbacks {

    void onStart3();

    void onStop2();
}
