/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: the body
 * of a successful answer, read as JSON or as the form text of the token answers.
 */
package weibo4android.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import weibo4android.WeiboException;
import weibo4android.org.json.JSONObject;

public class Response {

    private String mBody;

    Response(byte[] body) {
        mBody = new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject asJSONObject() throws WeiboException {
        try {
            return new JSONObject(mBody);
        } catch (JSONException e) {
            throw new WeiboException(e);
        }
    }

    public JSONArray asJSONArray() throws WeiboException {
        try {
            return new JSONArray(mBody);
        } catch (JSONException e) {
            throw new WeiboException(e);
        }
    }

    /**
     * Reads "oauth_token=...&oauth_token_secret=..."; an answer without a token is an error.
     */
    Map<String, String> asTokenForm() throws WeiboException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : mBody.trim().split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(pair.substring(0, i),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        if (form.get("oauth_token") == null) {
            throw new WeiboException("no oauth_token in answer: " + mBody);
        }
        return form;
    }
}
