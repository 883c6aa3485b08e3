/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: the
 * request token of a sign-in, its authorize page and its exchange for an access token.
 */
package weibo4android.http;

import java.util.HashMap;
import java.util.Map;

import weibo4android.WeiboException;

public class RequestToken {

    private String mToken;
    private String mTokenSecret;

    RequestToken(String token, String tokenSecret) {
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    /**
     * The page where the user signs in; it already has a query, so callers append with '&'.
     */
    public String getAuthenticationURL() {
        return HttpClient.BASE_URL + "oauth/authorize?oauth_token=" + mToken;
    }

    public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
        HttpClient http = new HttpClient();
        http.setToken(mToken, mTokenSecret);
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_verifier", oauthVerifier);
        Map<String, String> answer = http.post(HttpClient.BASE_URL + "oauth/access_token", params)
                .asTokenForm();
        return new AccessToken(answer.get("oauth_token"), answer.get("oauth_token_secret"));
    }
}
