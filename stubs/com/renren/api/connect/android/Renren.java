/*
 * Stand-in for the Renren client SDK (com.renren.api.connect.android), written from this app's
 * calls: the sign-in page at graph.renren.com, the exchange of its access token for a session key,
 * and the REST calls (feed, photos, comments, photo upload) posted to api.renren.com/restserver.do
 * with an MD5 signature. Answers are returned as the service's JSON text.
 */
package com.renren.api.connect.android;

import android.content.Context;

import com.ixvatra.utils.KpCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Renren {

    private static final String API_KEY = "ixvatra-pai";
    private static final String SECRET = "ixvatra-pai-secret";
    private static final String GRAPH_URL = "http://graph.renren.com/";
    private static final String REST_URL = "http://api.renren.com/restserver.do";
    private static final int CHUNK = 4096;

    private String mSessionKey;
    private long mSessionExpires;

    /**
     * The page where the user signs in; it redirects to redirectUrl with the access token in the
     * fragment, or with an error parameter.
     */
    public String getAuthenticationURL(String[] permissions, String redirectUrl) {
        return GRAPH_URL + "oauth/authorize?client_id=" + API_KEY + "&redirect_uri="
                + enc(redirectUrl) + "&response_type=token&display=touch&scope="
                + enc(String.join(" ", permissions));
    }

    /**
     * Trades the access token for the session key the REST calls use. A refused token or a
     * failed request throws RuntimeException. The session is kept in this object only.
     */
    public void updateAccessToken(Context context, String accessToken) {
        try {
            JSONObject json = new JSONObject(send(
                    GRAPH_URL + "renren_api/session_key?oauth_token=" + enc(accessToken),
                    null, null, null));
            mSessionKey = json.getString("session_key");
            mSessionExpires = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isSessionKeyValid() {
        return mSessionKey != null && System.currentTimeMillis() < mSessionExpires;
    }

    public void logout(Context context) {
        mSessionKey = null;
        mSessionExpires = 0;
    }

    /**
     * A page or count of 0 leaves the service's default. Null when the request fails.
     */
    public String feed_get(String type, int page, int count) {
        Map<String, String> params = params("feed.get", page, count);
        params.put("type", type);
        return read(params);
    }

    /**
     * Null arguments are left out; a page or count of 0 leaves the service's default. Null when
     * the request fails.
     */
    public String photos_get(String uid, String aid, String pids, String format, int page,
            int count) {
        Map<String, String> params = params("photos.get", page, count);
        put(params, "uid", uid);
        put(params, "aid", aid);
        put(params, "pids", pids);
        put(params, "format", format);
        return read(params);
    }

    public String photo_getComments(String uid, String aid, String pid, int page, int count) {
        Map<String, String> params = params("photos.getComments", page, count);
        put(params, "uid", uid);
        put(params, "aid", aid);
        put(params, "pid", pid);
        return read(params);
    }

    /**
     * Uploads the file as fileName into album albumId (0: the default album). progress, if given,
     * gets "send_bytes" and "total_bytes" after every chunk written.
     */
    public String uploadPhoto(long albumId, String filePath, String fileName, String description,
            String format, KpCallback progress) throws IOException {
        Map<String, String> params = params("photos.upload", 0, 0);
        if (albumId != 0) {
            params.put("aid", String.valueOf(albumId));
        }
        put(params, "caption", description);
        put(params, "format", format);
        sign(params);
        String boundary = "----renren" + System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : params.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\""
                + fileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(Files.readAllBytes(new File(filePath).toPath()));
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(REST_URL, out.toByteArray(), "multipart/form-data; boundary=" + boundary,
                progress);
    }

    private Map<String, String> params(String method, int page, int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", method);
        params.put("v", "1.0");
        params.put("api_key", API_KEY);
        params.put("call_id", String.valueOf(System.currentTimeMillis()));
        params.put("format", "JSON");
        put(params, "session_key", mSessionKey);
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        if (count > 0) {
            params.put("count", String.valueOf(count));
        }
        return params;
    }

    private static void put(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * sig is the MD5 of the sorted "key=value" pairs followed by the secret.
     */
    private static void sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(SECRET);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5")
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            params.put("sig", hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String read(Map<String, String> params) {
        sign(params);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        try {
            return send(REST_URL, body.toString().getBytes(StandardCharsets.UTF_8),
                    "application/x-www-form-urlencoded", null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * A GET when body is null, else a POST of body written in chunks. An HTTP status of 400 or
     * more throws IOException.
     */
    private static String send(String url, byte[] body, String contentType, KpCallback progress)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            for (int sent = 0; sent < body.length;) {
                int n = Math.min(CHUNK, body.length - sent);
                out.write(body, sent, n);
                sent += n;
                if (progress != null) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("send_bytes", sent);
                    map.put("total_bytes", body.length);
                    progress.doCall(map);
                }
            }
            out.close();
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] data = new byte[0];
        if (in != null) {
            data = in.readAllBytes();
            in.close();
        }
        String answer = new String(data, StandardCharsets.UTF_8);
        if (code >= 400) {
            throw new IOException("HTTP " + code + ": " + answer);
        }
        return answer;
    }
}
