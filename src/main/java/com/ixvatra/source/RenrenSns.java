/*
 * Wraps a Renren client: login hands it a stored access token and checks the session. getNews
 * turns every photo attachment in a page of feed entries into a KpContentImp, and each such item
 * can later call refresh once to fetch fuller photo details. submitNews uploads an image file with
 * the text and returns the new photo id. getComments needs items made by this class, since it
 * reads their album id. The inner classes share one date format for feed and photo times.
 */
package com.ixvatra.source;

import android.util.Log;

import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;
import com.renren.api.connect.android.Renren;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RenrenSns extends KpSource{

    private Renren mRenren = new Renren();
    /**
     * Parses the update_time of feed entries and the time field of photo records.
     */
    private SimpleDateFormat mUpdateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public RenrenSns(){
        super(ID.RENREN_SNS);
    }

    @Override
    public List<KpComment> getComments(KpContent news, KpPage page) {
        List<KpComment> results= null;
        int p=0;
        int n=0;
        // A null page requests page 0 with count 0.
        if (page != null){
            p = page.getPage();
            n = page.getCount();
        }
        // The cast requires news to come from this class's getNews; content from another source
        // throws ClassCastException.
        KpContentImp kpnews = (KpContentImp) news;
        String userId = kpnews.getUser().getId();
        String albumId = kpnews.mAlbumId;
        String photoId = kpnews.getId();
        String str = mRenren.photo_getComments(userId, albumId, photoId, p, n);
        if (str != null){
            results= new ArrayList<KpComment>();
            try {
                JSONArray js = new JSONArray(str);
                for(int i=0; i < js.length(); i++){
                    js.getJSONObject(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (results.size() == 0)
                results = null;
        }
        return results;
    }

    @Override
    public List<KpContent> getNews(KpPage page) {
        List<KpContent> results= null;
        int p=0;
        int n=0;
        if (page != null){
            p = page.getPage();
            n = page.getCount();
        }
        // The type list string is passed unchanged; the reply is parsed as a JSON array of feed
        // entries.
        String news = mRenren.feed_get("30,31,32,33,34,35,36", p, n);
        if (news != null){
            results= new ArrayList<KpContent>();
            try {
                JSONArray js = new JSONArray(news);
                for(int i=0; i < js.length(); i++){
                    JSONObject entry = js.getJSONObject(i);
                    // Entries without an attachment array are skipped. An entry with three photo
                    // attachments gives three items sharing its user and album.
                    JSONArray attachment = entry.optJSONArray("attachment");
                    if (attachment != null){
                        for(int j=0; j < attachment.length(); j++){
                            JSONObject media = attachment.getJSONObject(j);
                            String mediaType = media.optString("media_type");
                            if (mediaType != null && mediaType.equals("photo")){
                                KpContentImp item = new KpContentImp(entry, media);
                                if (item.isVaild())
                                    results.add(item);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends parsing but keeps the items already collected.
                e.printStackTrace();
            }
            // An empty list becomes null, so null covers both a failed request and a page without
            // photos.
            if (results.size() == 0)
                results = null;
        }
        return results;
    }

    @Override
    public KpUser getUser() {
        return null;
    }

    @Override
    public int login(){
        int err = ERROR_OK;
        if (!mLogined){
            String[] accout = getAccout();
            // Entry 0 is the access token. A RuntimeException from the client leaves invalid true,
            // giving ERROR_SESSION_INVAILD, and an already logged-in instance returns ERROR_OK
            // without checking again.
            if (accout != null && accout.length >= 1){
                boolean invalid = true; 
                try{
                    mRenren.updateAccessToken(IxvatraPai.getContext(),
                            accout[0]);
                    invalid = !mRenren.isSessionKeyValid();
                }catch(RuntimeException e){
                    e.printStackTrace();
                }
                if (!invalid)
                    mLogined = true;
                else
                    err = ERROR_SESSION_INVAILD;
            }else{
                err = ERROR_NO_ACCOUT;
            }
        }
        return err;
    }

    @Override
    public void logout(){
        // The flag is cleared before the client logout, so it is false even if that call throws.
        mLogined = false;
        mRenren.logout(IxvatraPai.getContext());
    }

    @Override
    public KpUser showUser(String id) {
        return null;
    }

    @Override
    public List<KpContent> search(String word, KpPage page) {
        return null;
    }

    @Override
    public List<KpContent> getMentions(KpPage page) {
        return null;
    }

    @Override
    public String submitComment(String text, String newsId, String commentId) {
        return null;
    }

    /**
     * Returns the base name after the last slash with a jpg extension, e.g. "/sdcard/DCIM/a.png"
     * becomes "a.jpg". It returns null when there is no slash, no dot, or the last dot comes
     * before the last slash, as in "/x.d/file".
     */
    private String fixFileName(String fileName){
        int slash = fileName.lastIndexOf('/');
        if (slash != -1){
            int dot = fileName.lastIndexOf('.');
            if (dot != -1 && dot > slash){
                fileName = fileName.substring(slash+1, dot);
                fileName += ".jpg";
                return fileName; 
            }
        }
        return null;
    }

    /**
     * A null imgPath (a text-only post) or one that fixFileName rejects skips the upload, leaving
     * ERROR_UNKNOWN and returning null. A thrown upload gives ERROR_NETWORK and a reply without
     * pid gives ERROR_JSON.
     */
    @Override
    public String submitNews(String text, String imgPath, String newsId, double[] location, KpCallback callback) {
        setLastError(ERROR_UNKNOWN);
        String id = null;
        String fileName = imgPath == null ? null : fixFileName(imgPath);
        if (fileName != null){
            String result = null;
            try{
                // imgPath names the file that is read and fileName the name sent with it, along
                // with text and the callback.
                result = mRenren.uploadPhoto(0L, imgPath, fileName, text, "JSON", callback);
            }catch(Exception e){
                e.printStackTrace();
                setLastError(ERROR_NETWORK);
            }
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Success requires a pid in the reply; the id returned is that photo id.
                    id = json.getString("pid");
                    setLastError(ERROR_OK);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setLastError(ERROR_JSON);
                }
            }
        }
        if (ConfigManager.DEBUG)
            Log.d("RenrenSns", String.format("submbit: result=%s\n", id));
        return id;
    }

    public class KpContentMention extends KpContent{
        public KpContentMention(JSONObject j){
            super(RenrenSns.this);
        }
    }

    class KpContentImp extends KpContent{
        /**
         * Album id from the entry's source_id; getComments needs it together with the user and
         * photo ids.
         */
        private String mAlbumId;
        /**
         * entry is the feed entry and media is one photo attachment of it.
         */
        public KpContentImp(JSONObject entry, JSONObject media){
            super(RenrenSns.this);
            try {
                // Until mIsVaild is set, any missing source_id, media_id, src or href throws and
                // leaves the item invalid, so getNews drops it.
                mAlbumId = entry.getString("source_id");
                mId = media.getString("media_id");
                mUser = new KpUserImp(entry);
                mSmallPhotoUrl = new String[]{media.getString("src"), media.getString("href")};
                // All three levels share one array of source and link until refresh replaces them.
                mMiddlePhotoUrl = mSmallPhotoUrl;
                mBigPhotoUrl = mSmallPhotoUrl;
                mIsVaild = true;
                mIsNeedRefresh = true;

                // A bad update_time throws ParseException after the item is already valid,
                // skipping place and text below.
                String updateTime = entry.optString("update_time");
                if (!Utils.isEmpty(updateTime))
                    mDate = mUpdateTimeFormat.parse(updateTime);

                JSONObject place = entry.optJSONObject("place");
                if (place != null){
                    // optDouble gives NaN for a missing key.
                    mLatitude = place.optDouble("latitude");
                    mLongitude = place.optDouble("longitude");
                }
                mText = entry.optString("title");
                if (Utils.isEmpty(mText))
                    mText = entry.optString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean refresh(){
            boolean changed = false;
            // Clearing the flag before the request makes this a one-time attempt, so a failed or
            // empty reply is not retried.
            if (mIsNeedRefresh){
                mIsNeedRefresh = false;
                String photo = mRenren.photos_get(mUser.getId(), null, getId(), null, 0, 0);
                if (photo != null){
                    try{
                        JSONArray photos = new JSONArray(photo);
                        // Only a reply with exactly one photo is applied.
                        if (photos.length() == 1){
                            JSONObject j = photos.getJSONObject(0);
                            String url;
                            // url_tiny is optional. A missing url_main or url_large, or url_head
                            // when it is consulted, throws and returns false even though earlier
                            // fields may already have changed.
                            url = j.optString("url_tiny");
                            if (Utils.isVaildHttp(url))
                                mSmallPhotoUrl = new String[]{url, "http://www.renren.com"};
                            url = j.getString("url_main");
                            if (Utils.isVaildHttp(url))
                                mMiddlePhotoUrl = new String[]{url, "http://www.renren.com"};
                            else{
                                url = j.getString("url_head");
                                if (Utils.isVaildHttp(url))
                                    mMiddlePhotoUrl = new String[]{url, "http://www.renren.com"};
                            }
                            url = j.getString("url_large");
                            if (Utils.isVaildHttp(url))
                                mBigPhotoUrl = new String[]{url, "http://www.renren.com"};
                            // The caption replaces the text even when empty, since optString
                            // yields an empty string for a missing key.
                            mText = j.optString("caption");
                            String updateTime = j.optString("time");
                            if (!Utils.isEmpty(updateTime))
                                mDate = mUpdateTimeFormat.parse(updateTime);
                            changed = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            return changed;
        }
    }

    class KpUserImp extends KpUser{
        public KpUserImp(JSONObject j){
            super(RenrenSns.this);
            try {
                // actor_id and name are required. If either is missing, the exception is caught
                // here, so the item keeps a user whose later fields are unset.
                mId = j.getString("actor_id");
                mName = j.getString("name");
                mHeadURL = new String[]{j.optString("headurl"), "http://www.renren.com"};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

}
