/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: the
 * client of the service's JSON API at api.t.sina.com.cn (sign-in, timelines, comments, posting).
 */
package weibo4android;

import com.ixvatra.utils.KpCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import weibo4android.http.HttpClient;
import weibo4android.http.RequestToken;

public class Weibo {

    private static final String BASE_URL = "http://api.t.sina.com.cn/";

    private HttpClient mHttp = new HttpClient();

    /**
     * For signing in with a name and password, where no page redirects back.
     */
    public RequestToken getOAuthRequestToken() throws WeiboException {
        return mHttp.getOAuthRequestToken("oob");
    }

    public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
        return mHttp.getOAuthRequestToken(callbackURL);
    }

    public void setToken(String token, String tokenSecret) {
        mHttp.setToken(token, tokenSecret);
    }

    public void endSession() throws WeiboException {
        mHttp.post(BASE_URL + "account/end_session.json", new HashMap<String, String>());
    }

    public List<Status> getFriendsTimeline() throws WeiboException {
        return getFriendsTimeline(null);
    }

    public List<Status> getFriendsTimeline(Paging paging) throws WeiboException {
        return statuses(mHttp.get(BASE_URL + "statuses/friends_timeline.json", params(paging))
                .asJSONArray());
    }

    public List<Status> getMentions() throws WeiboException {
        return getMentions(null);
    }

    public List<Status> getMentions(Paging paging) throws WeiboException {
        return statuses(mHttp.get(BASE_URL + "statuses/mentions.json", params(paging))
                .asJSONArray());
    }

    public List<Comment> getComments(String id) throws WeiboException {
        return getComments(id, null);
    }

    public List<Comment> getComments(String id, Paging paging) throws WeiboException {
        Map<String, String> params = params(paging);
        params.put("id", id);
        JSONArray array = mHttp.get(BASE_URL + "statuses/comments.json", params).asJSONArray();
        List<Comment> list = new ArrayList<Comment>();
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(new Comment(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new WeiboException(e);
        }
        return list;
    }

    public Status updateStatus(String status) throws WeiboException {
        return update(status, null, null);
    }

    public Status updateStatus(String status, long inReplyToStatusId) throws WeiboException {
        return update(status, String.valueOf(inReplyToStatusId), null);
    }

    public Status updateStatus(String status, double latitude, double longitude)
            throws WeiboException {
        return update(status, null, new double[] { latitude, longitude });
    }

    public Status updateStatus(String status, long inReplyToStatusId, double latitude,
            double longitude) throws WeiboException {
        return update(status, String.valueOf(inReplyToStatusId),
                new double[] { latitude, longitude });
    }

    public Status uploadStatus(String status, File file, KpCallback progress)
            throws WeiboException {
        return upload(status, file, null, progress);
    }

    public Status uploadStatus(String status, File file, double latitude, double longitude,
            KpCallback progress) throws WeiboException {
        return upload(status, file, new double[] { latitude, longitude }, progress);
    }

    /**
     * Comments on status id; cid, if not null, is the comment replied to.
     */
    public Comment updateComment(String comment, String id, String cid) throws WeiboException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("comment", comment);
        params.put("id", id);
        if (cid != null) {
            params.put("cid", cid);
        }
        try {
            return new Comment(mHttp.post(BASE_URL + "statuses/comment.json", params)
                    .asJSONObject());
        } catch (JSONException e) {
            throw new WeiboException(e);
        }
    }

    /**
     * id is a user id or a screen name.
     */
    public User showUser(String id) throws WeiboException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        return new User(mHttp.get(BASE_URL + "users/show.json", params).asJSONObject());
    }

    private Status update(String status, String replyId, double[] location) throws WeiboException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", status);
        if (replyId != null) {
            params.put("in_reply_to_status_id", replyId);
        }
        putLocation(params, location);
        try {
            return new Status(mHttp.post(BASE_URL + "statuses/update.json", params).asJSONObject());
        } catch (JSONException e) {
            throw new WeiboException(e);
        }
    }

    private Status upload(String status, File file, double[] location, KpCallback progress)
            throws WeiboException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", status);
        putLocation(params, location);
        try {
            return new Status(mHttp.multipartPost(BASE_URL + "statuses/upload.json", params, "pic",
                    file, progress).asJSONObject());
        } catch (JSONException e) {
            throw new WeiboException(e);
        }
    }

    private static void putLocation(Map<String, String> params, double[] location) {
        if (location != null) {
            params.put("lat", String.valueOf(location[0]));
            params.put("long", String.valueOf(location[1]));
        }
    }

    private static Map<String, String> params(Paging paging) {
        Map<String, String> params = new HashMap<String, String>();
        if (paging != null) {
            params.put("page", String.valueOf(paging.getPage()));
        }
        return params;
    }

    private static List<Status> statuses(JSONArray array) throws WeiboException {
        List<Status> list = new ArrayList<Status>();
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(new Status(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new WeiboException(e);
        }
        return list;
    }
}
