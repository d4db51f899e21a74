/*
 * Reads a paging cursor given as a JSON string into a ListPagingTwitterCursor. Any other token, or
 * a cursor of zero or below, yields null, so "0" gives null, and Long.parseLong throws on
 * non-numeric text.
 */
package com.galdenix.twitter;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public final class PagingCursorAdapter extends ReadOnlyTypeAdapter<ListPagingTwitterCursor> {
    @Override
    public ListPagingTwitterCursor read(JsonReader in) throws IOException {
        final JsonToken token = in.peek();
        if( token.equals(JsonToken.STRING))
        {
            final long cursorId = Long.parseLong(in.nextString());
            if( cursorId>0)
                return new ListPagingTwitterCursor(cursorId);
        } else in.skipValue();
        return null;
    }

}
