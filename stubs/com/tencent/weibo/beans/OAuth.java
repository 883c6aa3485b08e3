/*
 * Stand-in for the QQ Weibo client SDK (com.tencent.weibo), written from this app's calls: the
 * OAuth state of a sign-in or of a signed-in account (callback, token pair, verifier).
 */
package com.tencent.weibo.beans;

public class OAuth {

    private String mCallback;
    private String mToken;
    private String mTokenSecret;
    private String mVerifier;
    /**
     * 0 once a token request was answered with a token, 1 when the answer had none.
     */
    private int mStatus;

    public OAuth() {
        this("null");
    }

    public OAuth(String callback) {
        mCallback = callback;
    }

    public String getOauth_callback() {
        return mCallback;
    }

    public String getOauth_token() {
        return mToken;
    }

    public void setOauth_token(String token) {
        mToken = token;
    }

    public String getOauth_token_secret() {
        return mTokenSecret;
    }

    public void setOauth_token_secret(String tokenSecret) {
        mTokenSecret = tokenSecret;
    }

    public String getOauth_verifier() {
        return mVerifier;
    }

    public void setOauth_verifier(String verifier) {
        mVerifier = verifier;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
