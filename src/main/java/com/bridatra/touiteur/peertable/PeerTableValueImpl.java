/*
 * Immutable holder of the three optional peer_table values, name, avatar and fresh, with no key
 * fields. Its Builder copies them from any PeerTableValue, such as a PeerTableCursor row, or takes
 * them through chained setters. build performs no checks, because every field may be null. There
 * is no equals or hashCode override, so two instances compare by identity.
 */
package com.bridatra.touiteur.peertable;

import android.support.annotation.Nullable;

public class PeerTableValueImpl implements PeerTableValue {

    private final String name;
    private final String avatar;
    private final Long fresh;

    protected PeerTableValueImpl(Builder builder) {
        this.name = builder.name;
        this.avatar = builder.avatar;
        this.fresh = builder.fresh;
    }

    /**
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public String getName() {
        return name;
    }

    /**
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public String getAvatar() {
        return avatar;
    }

    /**
     * Can be {@code null}.
     */
    @Override
    @Nullable
    public Long getFresh() {
        return fresh;
    }

    public static class Builder implements PeerTableValue {
        private String name;
        private String avatar;
        private Long fresh;

        public Builder() {
        }

        /**
         * The values are read once here, so a builder seeded from a cursor keeps them after the
         * cursor moves.
         */
        public Builder(PeerTableValue item) {

            this.name = item.getName();
            this.avatar = item.getAvatar();
            this.fresh = item.getFresh();
        }

        /**
         * Can be {@code null}.
         */
        public Builder setName(@Nullable String name) {
            this.name = name;
            return this;
        }

        @Override
        @Nullable
        public String getName() {
            return this.name;
        }

        /**
         * Can be {@code null}.
         */
        public Builder setAvatar(@Nullable String avatar) {
            this.avatar = avatar;
            return this;
        }

        @Override
        @Nullable
        public String getAvatar() {
            return this.avatar;
        }

        /**
         * Can be {@code null}.
         */
        public Builder setFresh(@Nullable Long fresh) {
            this.fresh = fresh;
            return this;
        }

        @Override
        @Nullable
        public Long getFresh() {
            return this.fresh;
        }

        /**
         * Unlike the key builder, this does no validation; an empty builder yields an instance
         * whose three values are all null.
         */
        public PeerTableValueImpl build() {
            return new PeerTableValueImpl(this);
        }
    }
}
