package com.bridatra.touiteur.base;

import android.database.Cursor;
import android.support.annotation.NonNull;

import org.calrevio.asyncdb.InvalidDbEntry;
import org.calrevio.asyncdb.source.typed.TypedDatabaseElementHandler;

/**
 * Finds the row of a model with its selection and reads a model from a row with its serializer.
 */
public abstract class DatabaseModelHandler<MODEL extends BaseModel, CURSOR extends AbstractCursor, SELECTION extends AbstractSelection<SELECTION>>
        implements TypedDatabaseElementHandler<MODEL> {

    @NonNull
    public final DatabaseSerializer<MODEL, CURSOR> serializer;

    protected DatabaseModelHandler(@NonNull DatabaseSerializer<MODEL, CURSOR> serializer) {
        this.serializer = serializer;
    }

    /**
     * @return the selection of the row holding the item
     */
    protected abstract SELECTION getItemSelection(@NonNull MODEL item);

    /**
     * The selection is built again for the clause and for the arguments. getItemSelection must
     * give the same clause and arguments at every call, since they are matched by position.
     */
    @Override
    public String getItemSelectClause(MODEL item) {
        return getItemSelection(item).sel();
    }

    @Override
    public String[] getItemSelectArgs(MODEL item) {
        return getItemSelection(item).args();
    }

    /**
     * The cast is unchecked because of erasure. A cursor of another class only fails where the
     * serializer uses it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public MODEL cursorToItem(Cursor cursor) throws InvalidDbEntry {
        return serializer.getValueFromCursor((CURSOR) cursor);
    }
}
