/*
 * Abstract base for one piece of content from a KpSource. Subclasses fill the protected fields,
 * the getters return them as stored, and refresh lets a subclass load fuller details later when
 * isNeedRefresh is true.
 */
package com.ixvatra.source;

import java.util.Date;
import java.util.Map;

public abstract class KpContent {

    /**
     * Levels accepted by getPhotoUrl; any other value returns null.
     */
    public static final int PHOTO_URL_SMALL = 1;
    public static final int PHOTO_URL_MIDDLE = 2;
    public static final int PHOTO_URL_BIG = 3;

    protected KpSource mSource;
    protected KpUser mUser;
    protected String mId;
    protected boolean mIsVaild;
    protected boolean mIsNeedRefresh;
    protected Date mDate;
    protected String mText;
    protected double mLatitude;
    protected double mLongitude;
    protected boolean mIsRetweet;
    protected KpContent mRetweet;
    protected String[] mSmallPhotoUrl;
    protected String[] mMiddlePhotoUrl;
    protected String[] mBigPhotoUrl;

    /**
     * Optional extra values; getProperty returns null while this map is unset.
     */
    protected Map<String, Object> mPropertys;

    protected KpContent(KpSource source) {
        mSource = source;
    }

    public boolean isVaild() {
        return mIsVaild;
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

    /**
     * Returns the field's array itself rather than a copy. For example, RenrenSns stores one array
     * in all three levels until its refresh replaces them.
     */
    public String[] getPhotoUrl(int level) {
        /*
         * 0:url,http://xxx.xxx.xxx?xx=xx;1:link,http://xxx.xxx.xxx?xx=xx
         */
        String photoUrl[] = null;
        switch (level) {
        case PHOTO_URL_SMALL:
            photoUrl = mSmallPhotoUrl;
            break;

        case PHOTO_URL_MIDDLE:
            photoUrl = mMiddlePhotoUrl;
            break;

        case PHOTO_URL_BIG:
            photoUrl = mBigPhotoUrl;
            break;
        }
        return photoUrl;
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

    public KpContent getRetweet() {
        return mRetweet;
    }

    public boolean isReweet() {
        return mIsRetweet;
    }

    public boolean isNeedRefresh(){
        return mIsNeedRefresh;
    }
    
    /**
     * The default has nothing to load and reports no change; subclasses return true only when
     * fields were updated.
     */
    public boolean refresh(){
        return false;
    }

    public Object getProperty(String key) {
        return mPropertys != null ? mPropertys.get(key) : null;
    }

}
