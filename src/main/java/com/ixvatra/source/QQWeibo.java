/*
 * Posts text or image messages through the T_API client with OAuth credentials taken from the
 * account array, and maps the JSON reply to a message id and an error code. login only copies the
 * token and secret into mOAuth without contacting the server. submitNews signs each request with
 * them plus the device address found by getClientIp. Reading, searching and user lookups return
 * null.
 */
package com.ixvatra.source;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixvatra.net.NetworkUtils;
import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;
import com.tencent.weibo.api.T_API;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.Configuration;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQWeibo extends KpSource{

    /**
     * Cached after the first lookup, so a later network change is not picked up.
     */
    private String mClientIp = null;
    private OAuth mOAuth = new OAuth();

    public QQWeibo(){
        super(ID.QQ_WEIBO);
    }

    @Override
    public List<KpContent> getNews(KpPage page) {
        return null;
    }

    @Override
    public List<KpComment> getComments(KpContent news, KpPage page) {
        return null;
    }

    @Override
    public List<KpContent> getMentions(KpPage page) {
        return null;
    }

    @Override
    public KpUser getUser() {
        return null;
    }

    private String getClientIp(){
        if (mClientIp == null){
            WifiManager wifiManager = (WifiManager)IxvatraPai.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo reports the address as an int, which NetworkUtils.intToIp turns into dotted
            // text.
            int ipAddress = wifiInfo.getIpAddress();
            mClientIp = NetworkUtils.intToIp(ipAddress);
            //如果没有连接wifi，就尝试获取内网地址
            if (mClientIp.equals("127.0.0.1") || mClientIp.equals("0.0.0.0")){
                mClientIp = NetworkUtils.getLocalIpAddress();
            }
            // The chosen address is also published in the library's static Configuration.wifiIp.
            Configuration.wifiIp = mClientIp;
        }
        return mClientIp;
    }

    @Override
    public int login(){
        int err = ERROR_OK;
        // Once logged in, later calls return ERROR_OK without rereading the account, so logout
        // must run first for new credentials to take effect.
        if (!mLogined){
            String[] accout = getAccout();
            if (accout != null && accout.length >= 2){
                mOAuth.setOauth_token(accout[0]);
                mOAuth.setOauth_token_secret(accout[1]);
                mLogined = true;
            }else{
                err = ERROR_NO_ACCOUT;
            }
        }
        return err;
    }

    @Override
    public void logout(){
        mLogined = false;
    }

    @Override
    public List<KpContent> search(String word, KpPage page) {
        return null;
    }

    @Override
    public KpUser showUser(String id) {
        return null;
    }

    @Override
    public String submitNews(String text, String imgPath, String newsId, double[] location, KpCallback callback){
        setLastError(ERROR_UNKNOWN);
        String id = null;
        String strJson = null;
        T_API tapi = new T_API();
        try{
            // Picks one of four calls by whether an image and a location are given; location[0]
            // and location[1] are passed as strings in that order.
            if (imgPath != null){
                if (location != null){
                    strJson = tapi.add_pic(mOAuth, "json", text, getClientIp(), String.valueOf(location[0]), String.valueOf(location[1]), imgPath, callback);
                }else{
                    strJson = tapi.add_pic(mOAuth, "json", text, getClientIp(), imgPath, callback);
                }
            }else{
                if (location != null){
                    strJson = tapi.add(mOAuth, "json", text, getClientIp(), String.valueOf(location[0]), String.valueOf(location[1]));
                }else{
                    strJson = tapi.add(mOAuth, "json", text, getClientIp());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            setLastError(ERROR_NETWORK);
        }
        if (strJson != null) {
            try {
                JSONObject result = new JSONObject(strJson);
                // Only a ret of 0 counts as success. Any other ret leaves ERROR_UNKNOWN and a null
                // id, while a missing ret or data.id gives ERROR_JSON.
                if (result.getInt("ret") == 0){
                    id = result.getJSONObject("data").getString("id");
                    setLastError(ERROR_OK);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setLastError(ERROR_JSON);
            }
        }
        if (ConfigManager.DEBUG)
            Log.d("QQWeibo", String.format("submit: strJson=%s\n", strJson));
        return id;
    }

    @Override
    public String submitComment(String text, String newsId, String commentId) {
        return null;
    }

}
