/*
 * Immutable peer that joins the BasePeer identity with the profile fields, copied once from a
 * PeerBuilder. PeerBuilder is mutable and also implements Peer, so a partly filled builder can be
 * passed wherever a Peer is read, such as PeerValuesBuilder. When nothing else is set, verified
 * and protected are false and the update time is -1. Equality is inherited and compares only
 * screen and network.
 */
package com.bridatra.touiteur.peers;

public final class PeerValue extends BasePeer implements Peer {
    private final String name2;
    private final String avatar;
    private final Long fresh;
    private final Long userId;
    private boolean verified = false;
    private boolean protectedAccount = false;
    /**
     * -1 is the default when no update time is given.
     */
    private long updateTime = -1L;

    /**
     * Copies every builder field, so later changes to the builder do not reach this value.
     */
    protected PeerValue(PeerBuilder builder) {
        super(builder);
        this.name2 = builder.name;
        this.avatar = builder.avatar;
        this.fresh = builder.fresh;
        this.userId = builder.userId;
        this.verified = builder.verified;
        this.protectedAccount = builder.protectedAccount;
        this.updateTime = builder.updateTime;
    }

    @Override
    public String getName() {
        return name2;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public Long getFresh() {
        return fresh;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public boolean isProtected() {
        return protectedAccount;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Public mutable fields; build() snapshots them into a PeerValue.
     */
    public static final class PeerBuilder extends BasePeer.BasePeerBuilder implements Peer {
        public String name;
        public String avatar;
        public Long fresh;
        public Long userId;
        public boolean verified = false;
        public boolean protectedAccount = false;
        public long updateTime = -1L;

        public PeerBuilder() {
        }

        /**
         * Copies every field from any Peer, for example a PeerCursor row in PeerDataMapper.
         */
        public PeerBuilder(Peer peer) {
            super(peer);
            this.name = peer.getName();
            this.avatar = peer.getAvatar();
            this.fresh = peer.getFresh();
            this.userId = peer.getUserId();
            this.protectedAccount = peer.isProtected();
            this.verified = peer.isVerified();
            this.updateTime = peer.getUpdateTime();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAvatar() {
            return avatar;
        }

        @Override
        public Long getFresh() {
            return fresh;
        }

        @Override
        public Long getUserId() {
            return userId;
        }

        @Override
        public boolean isVerified() {
            return verified;
        }

        @Override
        public boolean isProtected() {
            return protectedAccount;
        }

        @Override
        public long getUpdateTime() {
            return updateTime;
        }

        /**
         * Throws NullPointerException if screen is still null, through the BasePeer constructor.
         */
        public PeerValue build() {
            return new PeerValue(this);
        }
    }
}
