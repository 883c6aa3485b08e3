/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: the SDK's
 * own JSONObject, here Android's org.json.JSONObject under the SDK's package name.
 */
package weibo4android.org.json;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

    public JSONObject(String json) throws JSONException {
        super(json);
    }
}
