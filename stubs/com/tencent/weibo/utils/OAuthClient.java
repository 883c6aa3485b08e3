/*
 * Stand-in for the QQ Weibo client SDK (com.tencent.weibo), written from this app's calls: the
 * OAuth 1 sign-in at open.t.qq.com (request token, access token) and the signed HTTP requests the
 * API calls share (HMAC-SHA1 over the sorted parameters; form or multipart bodies, uploads
 * reporting progress in chunks).
 */
package com.tencent.weibo.utils;

import com.ixvatra.utils.KpCallback;
import com.tencent.weibo.beans.OAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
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

public class OAuthClient {

    public static final String BASE_URL = "http://open.t.qq.com/";
    private static final String CONSUMER_KEY = "ixvatra-pai";
    private static final String CONSUMER_SECRET = "ixvatra-pai-secret";
    private static final int CHUNK = 4096;

    /**
     * Fills in the request token pair; status 1 when the answer holds no token.
     */
    public OAuth requestToken(OAuth oauth) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_callback", oauth.getOauth_callback());
        Map<String, String> answer = parseForm(
                send("GET", BASE_URL + "cgi-bin/request_token", oauth, params, null, null));
        if (answer.get("oauth_token") == null) {
            oauth.setStatus(1);
        } else {
            oauth.setOauth_token(answer.get("oauth_token"));
            oauth.setOauth_token_secret(answer.get("oauth_token_secret"));
            oauth.setStatus(0);
        }
        return oauth;
    }

    /**
     * Trades the authorized token and verifier for the access token pair; null when the answer
     * holds no token.
     */
    public OAuth accessToken(OAuth oauth) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (oauth.getOauth_verifier() != null) {
            params.put("oauth_verifier", oauth.getOauth_verifier());
        }
        Map<String, String> answer = parseForm(
                send("GET", BASE_URL + "cgi-bin/access_token", oauth, params, null, null));
        if (answer.get("oauth_token") == null) {
            return null;
        }
        oauth.setOauth_token(answer.get("oauth_token"));
        oauth.setOauth_token_secret(answer.get("oauth_token_secret"));
        return oauth;
    }

    /**
     * Sends a request signed with oauth's token pair and returns the answer's body. With picPath
     * the body is multipart with the file as "pic", and progress, if given, gets "send_bytes" and
     * "total_bytes" after every chunk written. An HTTP status of 400 or more throws IOException.
     */
    public static String send(String method, String url, OAuth oauth, Map<String, String> params,
            String picPath, KpCallback progress) throws IOException {
        sign(method, url, oauth, params);
        byte[] body = null;
        String contentType = null;
        if (picPath != null) {
            String boundary = "----tencentweibo" + System.currentTimeMillis();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, String> e : params.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            File file = new File(picPath);
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(file.toPath()));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            body = out.toByteArray();
            contentType = "multipart/form-data; boundary=" + boundary;
        } else if (method.equals("POST")) {
            body = encode(params).getBytes(StandardCharsets.UTF_8);
            contentType = "application/x-www-form-urlencoded";
        } else {
            url += "?" + encode(params);
        }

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
        String answer = new String(data, StandardCharsets.UTF_8);
        if (code >= 400) {
            throw new IOException("HTTP " + code + ": " + answer);
        }
        return answer;
    }

    private static void sign(String method, String url, OAuth oauth, Map<String, String> params) {
        params.put("oauth_consumer_key", CONSUMER_KEY);
        params.put("oauth_nonce", Long.toHexString(new Random().nextLong()));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_version", "1.0");
        if (oauth.getOauth_token() != null) {
            params.put("oauth_token", oauth.getOauth_token());
        }
        String secret = oauth.getOauth_token_secret();
        String base = method + "&" + enc(url) + "&" + enc(encode(new TreeMap<String, String>(params)));
        String key = enc(CONSUMER_SECRET) + "&" + (secret == null ? "" : enc(secret));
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

    private static Map<String, String> parseForm(String s) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : s.trim().split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(pair.substring(0, i),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
