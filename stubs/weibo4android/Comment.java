/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: a
 * comment on a status, read from the service's JSON.
 */
package weibo4android;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

    private long mId;
    private String mText;
    private Date mCreatedAt;
    private double mLatitude;
    private double mLongitude;
    private User mUser;

    Comment(JSONObject json) throws JSONException {
        mId = json.getLong("id");
        mText = json.optString("text");
        mCreatedAt = Status.parseDate(json.optString("created_at"));
        JSONObject geo = json.optJSONObject("geo");
        if (geo != null) {
            JSONArray coordinates = geo.getJSONArray("coordinates");
            mLatitude = coordinates.getDouble(0);
            mLongitude = coordinates.getDouble(1);
        }
        mUser = new User(json.getJSONObject("user"));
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

    public User getUser() {
        return mUser;
    }
}
