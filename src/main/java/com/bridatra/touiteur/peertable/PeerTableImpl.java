/*
 * Immutable peer_table row holding name, avatar and fresh on top of the id, screen and network it
 * inherits from PeerTableKeyImpl. Its Builder extends the key builder, so one builder collects all
 * six fields. The Builder can be seeded from any PeerTableModel, including a PeerTableCursor
 * positioned on a row. Equality and hashing come from PeerTableKeyImpl, so two instances with the
 * same screen and network are equal even when name, avatar or fresh differ.
 */
package com.bridatra.touiteur.peertable;

import android.support.annotation.Nullable;

public class PeerTableImpl extends PeerTableKeyImpl implements PeerTableModel {

    private final String name;
    private final String avatar;
    private final Long fresh;

    protected PeerTableImpl(Builder builder) {
        // The key superclass copies id, screen and network from the same builder before the value
        // fields are set.
        super(builder);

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

    public static class Builder extends PeerTableKeyImpl.Builder implements PeerTableModel {
        private String name;
        private String avatar;
        private Long fresh;

        public Builder() {
        }

        public Builder(PeerTableModel item) {
            // The key builder copies id, screen and network; this constructor then adds the three
            // optional values.
            super(item);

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

        @Override
        public PeerTableImpl build() {
            return new PeerTableImpl(this);
        }
    }


}
