/*
 * Stand-in for the QQ Weibo client SDK (com.tencent.weibo), written from this app's calls: posting
 * a message, with or without a picture and a place, to open.t.qq.com's t/add and t/add_pic.
 * Answers are returned as the service's JSON text ({"ret":0,"data":{"id":...}} on success).
 */
package com.tencent.weibo.api;

import com.ixvatra.utils.KpCallback;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.OAuthClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class T_API {

    public String add(OAuth oauth, String format, String content, String clientip)
            throws IOException {
        return add(oauth, format, content, clientip, null, null);
    }

    public String add(OAuth oauth, String format, String content, String clientip, String jing,
            String wei) throws IOException {
        return OAuthClient.send("POST", OAuthClient.BASE_URL + "api/t/add", oauth,
                params(format, content, clientip, jing, wei), null, null);
    }

    public String add_pic(OAuth oauth, String format, String content, String clientip,
            String picpath, KpCallback progress) throws IOException {
        return add_pic(oauth, format, content, clientip, null, null, picpath, progress);
    }

    public String add_pic(OAuth oauth, String format, String content, String clientip,
            String jing, String wei, String picpath, KpCallback progress) throws IOException {
        return OAuthClient.send("POST", OAuthClient.BASE_URL + "api/t/add_pic", oauth,
                params(format, content, clientip, jing, wei), picpath, progress);
    }

    /**
     * Null values are left out.
     */
    private static Map<String, String> params(String format, String content, String clientip,
            String jing, String wei) {
        String[] kv = { "format", format, "content", content, "clientip", clientip, "jing", jing,
                "wei", wei };
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                params.put(kv[i], kv[i + 1]);
            }
        }
        return params;
    }
}
