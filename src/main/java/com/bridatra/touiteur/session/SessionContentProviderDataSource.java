/*
 * Gives session rows a data source backed by a ContentResolver at SessionColumns.CONTENT_URI. Each
 * constructor fills in a default and delegates down a chain: a Context or ContentResolver alone
 * gets a new SessionDatabaseSerializer, and a serializer gets wrapped in a
 * SessionDatabaseModelHandler. The last two constructors hand the context or resolver, the URI and
 * the handler to the base class. The handler and its serializer decide how SessionModel objects
 * map to and from rows.
 */
package com.bridatra.touiteur.session;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.base.AbstractContentProviderDataSource;
import com.bridatra.touiteur.base.DatabaseModelHandler;
import com.bridatra.touiteur.base.DatabaseSerializer;

public class SessionContentProviderDataSource extends AbstractContentProviderDataSource<SessionModel, SessionCursor, SessionSelection> {
    public SessionContentProviderDataSource(@NonNull Context context) {
        this(context, new SessionDatabaseSerializer());
    }
    public SessionContentProviderDataSource(@NonNull ContentResolver contentResolver) {
        this(contentResolver, new SessionDatabaseSerializer());
    }

    public SessionContentProviderDataSource(@NonNull Context context, @NonNull DatabaseSerializer<SessionModel, SessionCursor> serializer) {
        this(context, new SessionDatabaseModelHandler(serializer));
    }
    public SessionContentProviderDataSource(@NonNull ContentResolver contentResolver, @NonNull DatabaseSerializer<SessionModel, SessionCursor> serializer) {
        this(contentResolver, new SessionDatabaseModelHandler(serializer));
    }

    public SessionContentProviderDataSource(@NonNull Context context, @NonNull DatabaseModelHandler<SessionModel, SessionCursor, SessionSelection> modelHandler) {
        super(context, SessionColumns.CONTENT_URI, modelHandler);
    }

    public SessionContentProviderDataSource(@NonNull ContentResolver contentResolver, @NonNull DatabaseModelHandler<SessionModel, SessionCursor, SessionSelection> modelHandler) {
        super(contentResolver, SessionColumns.CONTENT_URI, modelHandler);
    }

    /**
     * Wraps each raw cursor in a SessionCursor, the cursor type the handler and serializer are
     * typed on, so rows can be read through the SessionModel getters.
     */
    @Override
    public SessionCursor wrapCursor(Cursor cursor) {
        return new SessionCursor(cursor);
    }
}
