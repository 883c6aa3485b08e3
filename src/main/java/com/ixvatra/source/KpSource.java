/*
 * Abstract base for a content source, identified by an ID value and keeping an account string
 * array, a login flag and the last error code. Each subclass implements the abstract operations
 * for logging in, reading, searching and posting. Success is ERROR_OK (0) and every failure code
 * is negative.
 */
package com.ixvatra.source;

import com.ixvatra.utils.KpCallback;

import java.util.List;

public abstract class KpSource {

    public enum ID {
        ALL, CURRENT, SINA_WEIBO, RENREN_SNS, QQ_WEIBO, BAIDU
    };

    public static final int ERROR_OK = 0;
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_NO_ACCOUT = -2;
    public static final int ERROR_BAD_ACCOUT = -3;
    public static final int ERROR_NO_NETWORK = -4;
    public static final int ERROR_ACCESS_DENIED = -5;
    public static final int ERROR_LOGIN_DENIED = -6;
    public static final int ERROR_SESSION_INVAILD = -7;
    public static final int ERROR_NETWORK = -8;
    public static final int ERROR_JSON = -9;
    public static final int ERROR_NO_LOGIN = -10;
    public static final int ERROR_ALREAY_EXIST = -11;
    public static final int ERROR_CANCLE = -12;

    /**
     * Protected so that subclasses' login and logout set it directly.
     */
    protected boolean mLogined;
    /**
     * Layout depends on the subclass: QQWeibo reads a token and secret from entries 0 and 1, and
     * RenrenSns reads an access token from entry 0.
     */
    private String mAccout[];
    private int mLastError = ERROR_OK;
    private ID mId;

    public KpSource(ID id) {
        mId = id;
    }

    public void setAccout(String[] accout) {
        mAccout = accout;
    }

    public String[] getAccout() {
        return mAccout;
    }

    public ID getId() {
        return mId;
    }

    public boolean isLogined() {
        return mLogined;
    }

    public int getLastError() {
        return mLastError;
    }

    /**
     * Submit methods set ERROR_UNKNOWN first and overwrite it on each known outcome, so the value
     * describes only the latest call.
     */
    public void setLastError(int err) {
        mLastError = err;
    }
    
    public abstract int login();

    public abstract void logout();

    public abstract List<KpContent> getNews(KpPage page);

    public abstract List<KpComment> getComments(KpContent news,
            KpPage page);

    public abstract List<KpContent> getMentions(KpPage page);

    public abstract String submitNews(String text, String imgPath, String newsId,
            double[] location, KpCallback callback);

    public abstract String submitComment(String text, String newsId, String commentId);

    public abstract KpUser getUser();

    public abstract KpUser showUser(String id);

    public abstract List<KpContent> search(String word, KpPage page);

}
