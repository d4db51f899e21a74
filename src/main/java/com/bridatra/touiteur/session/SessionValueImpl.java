/*
 * Holds an immutable session value, the COLBLOB string. It is created through its Builder or
 * copied from any SessionValue, such as a SessionCursor row.
 */
package com.bridatra.touiteur.session;

import android.support.annotation.NonNull;

/**
 * Does not override equals or hashCode, so instances compare by identity, unlike keys.
 */
public class SessionValueImpl implements SessionValue {
    private final String colblob;

    protected SessionValueImpl(Builder builder) {
        this.colblob = builder.colblob;
    }

    @NonNull
    @Override
    public String getColblob() {
        return colblob;
    }

    public static class Builder implements SessionValue {
        private String colblob;

        public Builder() {
            super();
        }

        /**
         * Reads the copy's COLBLOB once, so a later cursor move does not change it.
         */
        public Builder(SessionValue copy) {
            colblob = copy.getColblob();
        }

        public Builder setColblob(@NonNull String colblob) {
            this.colblob = colblob;
            return this;
        }

        @NonNull
        @Override
        public String getColblob() {
            return colblob;
        }

        public SessionValueImpl build() {
            return new SessionValueImpl(this);
        }
    }
}
