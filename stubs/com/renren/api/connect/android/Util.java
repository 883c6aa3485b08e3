/*
 * Stand-in for the Renren client SDK (com.renren.api.connect.android), written from this app's
 * calls: reading the parameters of a sign-in redirect.
 */
package com.renren.api.connect.android;

import android.os.Bundle;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Util {

    /**
     * Reads the query and the fragment of url into a Bundle, the fragment's values last, e.g.
     * "http://a/b?x=1#access_token=t&expires_in=3600" gives x, access_token and expires_in.
     */
    public static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        int hash = url.indexOf('#');
        int query = url.indexOf('?');
        if (query != -1 && (hash == -1 || query < hash)) {
            decode(values, url.substring(query + 1, hash == -1 ? url.length() : hash));
        }
        if (hash != -1) {
            decode(values, url.substring(hash + 1));
        }
        return values;
    }

    private static void decode(Bundle values, String s) {
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                values.putString(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
