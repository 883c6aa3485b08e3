/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: HTTP to
 * the service with HttpURLConnection. Requests are OAuth-signed (HMAC-SHA1 over the sorted
 * parameters), bodies are form-urlencoded or multipart, and uploads report progress in chunks.
 */
package weibo4android.http;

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
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import weibo4android.WeiboException;

public class HttpClient {

    static final String BASE_URL = "http://api.t.sina.com.cn/";
    private static final String CONSUMER_KEY = "ixvatra-pai";
    private static final String CONSUMER_SECRET = "ixvatra-pai-secret";
    private static final int CHUNK = 4096;

    private String mToken;
    private String mTokenSecret;

    public void setToken(String token, String tokenSecret) {
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    public RequestToken getOAuthRequestToken(String callbackURL) throws WeiboException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_callback", callbackURL);
        Map<String, String> answer = post(BASE_URL + "oauth/request_token", params).asTokenForm();
        return new RequestToken(answer.get("oauth_token"), answer.get("oauth_token_secret"));
    }

    /**
     * Fetches the URL as it is, unsigned, as a browser would.
     */
    public Response get(String url) throws WeiboException {
        return request("GET", url, null, null, null);
    }

    public Response get(String url, Map<String, String> params) throws WeiboException {
        sign("GET", url, params);
        return request("GET", url + "?" + encode(params), null, null, null);
    }

    public Response post(String url, Map<String, String> params) throws WeiboException {
        sign("POST", url, params);
        return request("POST", url, encode(params).getBytes(StandardCharsets.UTF_8),
                "application/x-www-form-urlencoded", null);
    }

    /**
     * Posts the parameters and the file as multipart/form-data; progress, if given, gets
     * "send_bytes" and "total_bytes" after every chunk written.
     */
    public Response multipartPost(String url, Map<String, String> params, String fileField,
            File file, KpCallback progress) throws WeiboException {
        sign("POST", url, params);
        String boundary = "----weibo4android" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(file.toPath()));
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new WeiboException(e);
        }
        return request("POST", url, body.toByteArray(),
                "multipart/form-data; boundary=" + boundary, progress);
    }

    private void sign(String method, String url, Map<String, String> params) {
        params.put("oauth_consumer_key", CONSUMER_KEY);
        params.put("oauth_nonce", Long.toHexString(new Random().nextLong()));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_version", "1.0");
        if (mToken != null) {
            params.put("oauth_token", mToken);
        }
        String base = method + "&" + enc(url) + "&" + enc(encode(new TreeMap<String, String>(params)));
        String key = enc(CONSUMER_SECRET) + "&" + (mTokenSecret == null ? "" : enc(mTokenSecret));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            params.put("oauth_signature", Base64.getEncoder()
                    .encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * An HTTP status of 400 or more, or a failed connection, throws WeiboException.
     */
    private Response request(String method, String url, byte[] body, String contentType,
            KpCallback progress) throws WeiboException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if (body != null) {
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
            if (code >= 400) {
                throw new WeiboException("HTTP " + code + ": "
                        + new String(data, StandardCharsets.UTF_8));
            }
            return new Response(data);
        } catch (IOException e) {
            throw new WeiboException(e);
        }
    }
}
