/*
 * Holds an immutable session key and defines equality by idColumn alone. Its Builder collects the
 * value first, and SessionImpl extends both the class and its Builder.
 */
package com.bridatra.touiteur.session;

public class SessionKeyImpl implements SessionKey {
    private final int idColumn;

    protected SessionKeyImpl(Builder builder) {
        this.idColumn = builder.idColumn;
    }

    @Override
    public int getIdColumn() {
        return idColumn;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        // Any SessionKey counts, including builders and cursors, so the comparison uses the
        // interface getter rather than the field.
        if (!(obj instanceof SessionKey))
            return false;

        SessionKey o = (SessionKey) obj;

        return idColumn == o.getIdColumn();
    }

    @Override
    public int hashCode() {
        // Example: idColumn 3 gives 17 * 31 + 3 = 530, so equal keys share a hash.
        return 17 * 31 + idColumn;
    }

    public static class Builder implements SessionKey {
        /**
         * Stays 0 if setIdColumn is never called before build.
         */
        private int idColumn;

        public Builder() {
            super();
        }

        public Builder(SessionModel copy) {
            this.idColumn = copy.getIdColumn();
        }

        public Builder setIdColumn(int idColumn) {
            this.idColumn = idColumn;
            return this;
        }

        @Override
        public int getIdColumn() {
            return idColumn;
        }

        public SessionKeyImpl build() {
            return new SessionKeyImpl(this);
        }
    }
}
