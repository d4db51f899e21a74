/*
 * Holds an immutable session: the key comes from SessionKeyImpl, plus the COLBLOB string. It is
 * built through a Builder that can itself stand in for a model.
 */
package com.bridatra.touiteur.session;

import android.support.annotation.NonNull;

/**
 * Inherits equals and hashCode from SessionKeyImpl, so two sessions with the same idColumn compare
 * equal whatever their COLBLOB.
 */
public class SessionImpl extends SessionKeyImpl implements SessionModel {
    private final String colblob;

    protected SessionImpl(Builder builder) {
        super(builder);

        this.colblob = builder.colblob;
    }

    @NonNull
    @Override
    public String getColblob() {
        return colblob;
    }

    /**
     * Implements SessionModel so a builder can be passed wherever a model is read, such as to
     * SessionContentValues or another copy constructor.
     */
    public static class Builder extends SessionKeyImpl.Builder implements SessionModel {
        private String colblob;

        public Builder() {
            super();
        }

        /**
         * Copies both halves from any SessionModel, including a SessionCursor's current row.
         */
        public Builder(SessionModel copy) {
            super(copy);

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

        @Override
        public SessionImpl build() {
            return new SessionImpl(this);
        }
    }
}
