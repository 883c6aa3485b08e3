/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: the
 * access token pair a signed-in account keeps.
 */
package weibo4android.http;

public class AccessToken {

    private String mToken;
    private String mTokenSecret;

    AccessToken(String token, String tokenSecret) {
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    public String getToken() {
        return mToken;
    }

    public String getTokenSecret() {
        return mTokenSecret;
    }
}
