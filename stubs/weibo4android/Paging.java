/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: the page
 * of a timeline to fetch.
 */
package weibo4android;

public class Paging {

    private int mPage;

    public Paging(int page) {
        mPage = page;
    }

    public int getPage() {
        return mPage;
    }
}
