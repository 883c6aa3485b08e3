/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: a user
 * read from the service's JSON.
 */
package weibo4android;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class User {

    private String mName;
    private String mLocation;
    private String mDescription;
    private URL mProfileImageURL;

    User(JSONObject json) {
        mName = json.optString("name");
        mLocation = json.optString("location");
        mDescription = json.optString("description");
        try {
            mProfileImageURL = new URL(json.optString("profile_image_url"));
        } catch (MalformedURLException e) {
            mProfileImageURL = null;
        }
    }

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getDescription() {
        return mDescription;
    }

    public URL getProfileImageURL() {
        return mProfileImageURL;
    }
}
