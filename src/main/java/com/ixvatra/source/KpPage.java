package com.ixvatra.source;

/**
 * Which page of a list a source should return: the page number and how many items a page holds.
 */
public class KpPage {

    private int mPage;
    private int mCount;

    public KpPage(int page, int count) {
        mPage = page;
        mCount = count;
    }

    public int getPage() {
        return mPage;
    }

    public int getCount() {
        return mCount;
    }
}
