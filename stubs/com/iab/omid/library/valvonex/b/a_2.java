/*
 * Stand-in for the OMID SDK's (partner build) registry of active ad sessions, which is not
 * served by the registry: only the members the tree's walking tasks call. Holds no sessions
 * unless one is added.
 */
package com.iab.omid.library.valvonex.b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private final ArrayList<com.iab.omid.library.valvonex.adsession.a_2> sessions = new ArrayList<>();

    public static a_2 a() {
        return INSTANCE;
    }

    /** The active sessions. */
    public Collection<com.iab.omid.library.valvonex.adsession.a_2> b() {
        return Collections.unmodifiableList(sessions);
    }

    public void a(com.iab.omid.library.valvonex.adsession.a_2 session) {
        sessions.add(session);
    }
}
