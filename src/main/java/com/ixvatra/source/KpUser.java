/*
 * Abstract user profile for a KpSource; subclasses fill the protected fields and the getters
 * return them unchanged.
 */
package com.ixvatra.source;

public abstract class KpUser {
    protected KpSource mSource;
    protected String mId;
    protected int mType;
    /**
     * Pair of image address and link, as RenrenSns builds it from the head URL and a fixed site
     * address.
     */
    protected String[] mHeadURL;
    protected String mName;
    protected String mLocation;
    protected String mDescription;
    protected int mFollowersCount;

    protected KpUser(KpSource source) {
        mSource = source;
    }

    public KpSource getSource() {
        return mSource;
    }

    public String getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public String[] getHeadURL() {
        return mHeadURL;
    };

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    };

    public String getDescription() {
        return mDescription;
    };

    public int getFollowersCount() {
        return mFollowersCount;
    };
}
