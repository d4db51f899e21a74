/*
 * Plugs the session types into the shared model handler, choosing how a model's stored row is
 * found and which serializer converts it. The no-argument constructor uses
 * SessionDatabaseSerializer.
 */
package com.bridatra.touiteur.session;

import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.DatabaseModelHandler;
import com.bridatra.touiteur.base.DatabaseSerializer;

public class SessionDatabaseModelHandler extends DatabaseModelHandler<SessionModel, SessionCursor, SessionSelection> {
    public SessionDatabaseModelHandler() {
        this(new SessionDatabaseSerializer());
    }

    public SessionDatabaseModelHandler(DatabaseSerializer<SessionModel, SessionCursor> serializer) {
        super(serializer);
    }

    @Override
    protected SessionSelection getItemSelection(@NonNull SessionModel itemToSelect) {
        return new SessionSelection(itemToSelect);
    }
}
