/*
 * Adapts the session types to the key/value model handler, where keys and values are separate
 * objects. By default it uses the shared SessionMapDatabaseSerializer instance.
 */
package com.bridatra.touiteur.session;

import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.MapDatabaseModelHandler;
import com.bridatra.touiteur.base.MapDatabaseSerializer;

public class SessionMapDatabaseModelHandler extends MapDatabaseModelHandler<SessionKey, SessionValue, SessionCursor, SessionSelection> {
    public SessionMapDatabaseModelHandler() {
        this(SessionMapDatabaseSerializer.INSTANCE);
    }

    public SessionMapDatabaseModelHandler(@NonNull MapDatabaseSerializer<SessionKey, SessionValue, SessionCursor> serializer) {
        super(serializer);
    }

    @Override
    protected SessionSelection getItemSelection(@NonNull SessionKey key) {
        return new SessionSelection(key);
    }
}
