/*
 * Downloads an image search results page for a word into a cache file, cuts the embedded JSON
 * array out of it and turns each element into a KpContent with thumbnail, full image, source link
 * and page title. getNews runs search with a fixed word. login needs no account and only sets the
 * inherited flag, and the other operations return null.
 */
package com.ixvatra.source;

import com.ixvatra.net.Downloader;
import com.ixvatra.utils.FileUtils;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduSearch extends KpSource{

    private static final String CACHE_DIR = "/sdcard/keniupai/cache/baidu/";

    public BaiduSearch(){
        super(ID.BAIDU);
        // cleanCache hands the cache directory to FileUtils.delDir first, and mkdirs afterwards
        // makes sure the directory exists before search writes into it.
        cleanCache();
        new File(CACHE_DIR).mkdirs();
    }

    @Override
    public List<KpContent> search(String word, KpPage page){
        List<KpContent> results= null;
        // The result offset is count times page number. For example, 20 per page on page 2 gives
        // pn=40, so page 0 asks for the first results.
        String url = "http://image.baidu.com/i?ct=201326592&cl=2&lm=-1&tn=baiduimage&istype=2&fm=" +
                        "index&pv=&z=0&s=0&word=" + URLEncoder.encode(word) +
                        "&pn=" + page.getCount() * page.getPage();
        File file = new File(CACHE_DIR + page.getPage() + ".htm");
        Downloader d = new Downloader(url, null, file);
        // A false download() leaves results null, while a page with no usable data yields an empty
        // list, so callers see null only when the download fails.
        if (d.download(null))
            results = load(file);
        // Removed whether or not the download succeeded; its name depends only on the page number,
        // so searches for different words reuse it.
        file.delete();
        return results;
    }

    private void cleanCache() {
        FileUtils.delDir(new File(CACHE_DIR));
    }

    private List<KpContent> load(File file){
        List<KpContent> results= new ArrayList<KpContent>();
        // The text between the two markers is parsed as the JSON array. A JSONException from any
        // element ends the loop but keeps the items already added.
        String str = FileUtils.readFileSection(file, "[{\"thumbURL\"", "},{}]");
        try {
            if (str != null){
                JSONArray js = new JSONArray(str);
                for(int i=0; i < js.length(); i++){
                    JSONObject j = js.getJSONObject(i);
                    String thumbURL = j.getString("thumbURL");
                    String objURL = j.getString("objURL");
                    String fromURL = j.getString("fromURL");
                    String fromPageTitle = j.getString("fromPageTitle");

                    if (thumbURL != null)
                        thumbURL = thumbURL.trim();
                    if (objURL != null)
                        objURL = objURL.trim();
                    if (fromURL != null)
                        fromURL = fromURL.trim();
                    if (fromPageTitle != null)
                        fromPageTitle = fromPageTitle.trim().replace("<strong>", "").replace("</strong>", "");

                    KpContentImp news = new KpContentImp(thumbURL, objURL, fromURL, fromPageTitle);
                    if (news.isVaild())
                        results.add(news);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    @Override
    public int login(){
        mLogined = true;
        return ERROR_OK;
    }

    @Override
    public void logout(){
        mLogined = false;
    }

    class KpContentImp extends KpContent{
        public KpContentImp(String thumbURL, String objURL, String fromURL, String fromPageTitle) {
            super(BaiduSearch.this);
            // Index 0 is the image address and index 1 its link. Large and middle share one array
            // linking to the source page, and a URL failing isVaildHttp leaves that level null.
            if (Utils.isVaildHttp(thumbURL))
                mSmallPhotoUrl = new String[]{thumbURL, "http://image.baidu.com"};
            if (Utils.isVaildHttp(objURL))
                mBigPhotoUrl = mMiddlePhotoUrl = new String[]{objURL, fromURL};
            mText = fromPageTitle;
            mIsVaild = true;
        }
    }

    @Override
    public List<KpContent> getNews(KpPage page) {
        return search("美女", page);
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
    public String submitNews(String text, String imgPath, String newsId,
            double[] location, KpCallback callback) {
        return null;
    }

    @Override
    public String submitComment(String text, String newsId, String commentId) {
        return null;
    }

    @Override
    public KpUser getUser() {
        return null;
    }

    @Override
    public KpUser showUser(String id) {
        return null;
    }

}
