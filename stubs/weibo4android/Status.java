/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: a status
 * (post) read from the service's JSON, with its pictures and the status it retweets.
 */
package weibo4android;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Status {

    private long mId;
    private String mText;
    private Date mCreatedAt;
    private double mLatitude;
    private double mLongitude;
    private String mThumbnailPic;
    private String mBmiddlePic;
    private String mOriginalPic;
    private User mUser;
    private Status mRetweetedStatus;

    Status(JSONObject json) throws JSONException {
        mId = json.getLong("id");
        mText = json.optString("text");
        mCreatedAt = parseDate(json.optString("created_at"));
        JSONObject geo = json.optJSONObject("geo");
        if (geo != null) {
            JSONArray coordinates = geo.getJSONArray("coordinates");
            mLatitude = coordinates.getDouble(0);
            mLongitude = coordinates.getDouble(1);
        }
        mThumbnailPic = json.optString("thumbnail_pic", null);
        mBmiddlePic = json.optString("bmiddle_pic", null);
        mOriginalPic = json.optString("original_pic", null);
        mUser = new User(json.getJSONObject("user"));
        JSONObject retweeted = json.optJSONObject("retweeted_status");
        if (retweeted != null) {
            mRetweetedStatus = new Status(retweeted);
        }
    }

    /**
     * The service writes dates as "Wed Jun 01 12:00:00 +0800 2011"; an unreadable one gives null.
     */
    static Date parseDate(String s) {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public long getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getThumbnail_pic() {
        return mThumbnailPic;
    }

    public String getBmiddle_pic() {
        return mBmiddlePic;
    }

    public String getOriginal_pic() {
        return mOriginalPic;
    }

    public User getUser() {
        return mUser;
    }

    public Status getRetweeted_status() {
        return mRetweetedStatus;
    }

    public boolean isRetweet() {
        return mRetweetedStatus != null;
    }

    @Override
    public String toString() {
        return "Status{id=" + mId + ", text=" + mText + ", original_pic=" + mOriginalPic + "}";
    }
}
