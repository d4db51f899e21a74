/*
 * Gives session data a key/value data source over the same SQLite table and file as
 * SessionSqliteDataSource. By default it uses the shared SessionMapDatabaseSerializer and a
 * SessionMapDatabaseModelHandler. Keys and values travel as separate objects, and the two methods
 * at the end let one object that implements both be stored in a single call.
 */
package com.bridatra.touiteur.session;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.DBColumnSessionsSQLiteOpenHelper;
import com.bridatra.touiteur.base.AbstractSqliteMapDataSource;
import com.bridatra.touiteur.base.MapDatabaseModelHandler;
import com.bridatra.touiteur.base.MapDatabaseSerializer;

public class SessionSqliteMapDataSource extends AbstractSqliteMapDataSource<SessionKey, SessionValue, SessionCursor, SessionSelection> {
    public SessionSqliteMapDataSource(@NonNull Context context) {
        this(context, SessionMapDatabaseSerializer.INSTANCE);
    }

    public SessionSqliteMapDataSource(@NonNull Context context, MapDatabaseSerializer<SessionKey, SessionValue, SessionCursor> serializer) {
        this(context, new SessionMapDatabaseModelHandler(serializer));
    }

    public SessionSqliteMapDataSource(@NonNull Context context, @NonNull MapDatabaseModelHandler<SessionKey, SessionValue, SessionCursor, SessionSelection> databaseModelHandler) {
        super(context, DBColumnSessionsSQLiteOpenHelper.getInstance(context), SessionColumns.TABLE_NAME, "columnSession2.sqlite", databaseModelHandler);
    }

    @Override
    public SessionCursor wrapCursor(Cursor cursor) {
        return new SessionCursor(cursor);
    }

    /**
     * MODEL is bound to SessionKey & SessionValue, so a SessionModel, a SessionImpl or its Builder
     * can be passed; it is forwarded as both key and value.
     */
    public <MODEL extends SessionKey & SessionValue> Long insert(MODEL data) {
        return insert(data, data);
    }

    /**
     * Forwards the same object as both the key and the value to the base update.
     */
    public <MODEL extends SessionKey & SessionValue> boolean update(MODEL data) {
        return update(data, data);
    }
}
