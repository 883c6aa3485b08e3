/*
 * Abstract comment record for a KpSource: subclasses fill the protected fields and the getters
 * only read them, so unset fields read as null or 0.0.
 */
package com.ixvatra.source;

import java.util.Date;

public abstract class KpComment {
    protected KpSource mSource;
    protected KpUser mUser;
    protected String mId;
    protected Date mDate;
    protected String mText;
    protected double mLatitude;
    protected double mLongitude;

    protected KpComment(KpSource source) {
        mSource = source;
    }

    public KpSource getSource() {
        return mSource;
    }

    public KpUser getUser() {
        return mUser;
    }

    public String getId() {
        return mId;
    }

    public Date getDate() {
        return mDate;
    }

    public String getText() {
        return mText;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
