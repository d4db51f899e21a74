/*
 * Stand-in for the AVID viewability library's (partner build) ad session registry, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve.registration;

import android.view.View;

import com.aldevio.avid.library.verve.session.internal.InternalAvidAdSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AvidAdSessionRegistry {

    private static final AvidAdSessionRegistry INSTANCE = new AvidAdSessionRegistry();

    private final List<InternalAvidAdSession> sessions = new ArrayList<InternalAvidAdSession>();

    public static AvidAdSessionRegistry getInstance() {
        return INSTANCE;
    }

    public void registerAdSession(InternalAvidAdSession session) {
        sessions.add(session);
    }

    public Collection<InternalAvidAdSession> getInternalAvidAdSessions() {
        return Collections.unmodifiableList(sessions);
    }

    public InternalAvidAdSession findInternalAvidAdSessionByView(View view) {
        for (InternalAvidAdSession session : sessions) {
            if (session.getView() == view) {
                return session;
            }
        }
        return null;
    }

    public boolean hasActiveSessions() {
        for (InternalAvidAdSession session : sessions) {
            if (session.isActive()) {
                return true;
            }
        }
        return false;
    }
}
