/*
 * Adapts the weibo4android client to the KpSource interface, so the rest of the program can read
 * timelines, mentions and comments, post statuses and comments, and look up users. login stores
 * the account's token pair on the one shared Weibo client, and every later fetch or submit goes
 * through that client. Fetched statuses are kept only when they or a status they retweet carry a
 * photo. Kept results are wrapped in the inner KpContentImp, KpCommentImp and KpUserImp classes,
 * each bound to this source. Client exceptions are caught and printed, so callers see null
 * results, and submitNews also records an error code through setLastError.
 */
package com.ixvatra.source;

import android.util.Log;

import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import weibo4android.Comment;
import weibo4android.Paging;
import weibo4android.Status;
import weibo4android.User;
import weibo4android.Weibo;
import weibo4android.WeiboException;

public class SinaWeibo extends KpSource {

    /**
     * The only client instance, which holds the token set by login, so one SinaWeibo object
     * carries one session.
     */
    private Weibo mWeibo;

    public SinaWeibo() {
        super(KpSource.ID.SINA_WEIBO);
        mWeibo = new Weibo();
    }

    @Override
    public int login() {
        // A repeated login returns ERROR_OK without reading the account again; logout clears the
        // flag so the next login applies the token again.
        if (mLogined) {
            return ERROR_OK;
        }

        String[] accout = getAccout();
        // Only the first two entries are used, as the token pair; a null or shorter array fails
        // and leaves mLogined false.
        if (accout == null || accout.length < 2) {
            return ERROR_NO_ACCOUT;
        }

        mWeibo.setToken(accout[0], accout[1]);
        mLogined = true;

        return ERROR_OK;
    }

    @Override
    public void logout() {
        // The flag is cleared before endSession, so the source counts as logged out even if ending
        // the session throws.
        mLogined = false;
        try {
            mWeibo.endSession();
        } catch (WeiboException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<KpContent> getNews(KpPage page) {
        // statuses stays null when the request throws, which makes the method return null; an
        // empty list instead means the request worked but no status had a photo.
        List<Status> statuses = null;
        try {
            if (page == null) {
                statuses = mWeibo.getFriendsTimeline();
            } else {
                statuses = mWeibo.getFriendsTimeline(toPaging(page));
            }
        } catch (WeiboException e) {
            e.printStackTrace();
        }

        if (statuses != null) {
            List<KpContent> list = new ArrayList<KpContent>();
            for (Status status : statuses) {
                // Walks the status and then its chain of retweeted statuses, and the first link
                // with a photo adds the outer status once. For example, a text-only status that
                // retweets a photo status is kept, with the photo reached through its mRetweet.
                for (Status news = status; news != null; news = news.getRetweeted_status()) {
                    if (hasPhoto(news)) {
                        KpContent c = new KpContentImp(status);
                        if (c.isVaild()) {
                            list.add(c);
                        }
                        break;
                    }
                }
            }
            return list;
        }
        return null;
    }

    @Override
    public List<KpContent> getMentions(KpPage page) {
        List<Status> statuses = null;
        try {
            if (page == null) {
                statuses = mWeibo.getMentions();
            } else {
                statuses = mWeibo.getMentions(toPaging(page));
            }
        } catch (WeiboException e) {
            e.printStackTrace();
        }

        if (statuses != null) {
            List<KpContent> list = new ArrayList<KpContent>();
            for (Status status : statuses) {
                // Same photo filter as getNews, applied to mentions.
                for (Status news = status; news != null; news = news.getRetweeted_status()) {
                    if (hasPhoto(news)) {
                        KpContent c = new KpContentImp(status);
                        if (c.isVaild()) {
                            list.add(c);
                        }
                        break;
                    }
                }
            }
            return list;
        }
        return null;
    }

    @Override
    public List<KpComment> getComments(KpContent news, KpPage page) {
        List<Comment> list = null;
        try {
            // get KpComments about a weibo;
            if (page == null) {
                // news must be non-null; its id selects the status whose comments are fetched.
                list = mWeibo.getComments(news.getId());
            } else {
                list = mWeibo.getComments(news.getId(), toPaging(page));
            }
        } catch (WeiboException e) {
            e.printStackTrace();
        }

        if (list != null) {
            List<KpComment> rt = new ArrayList<KpComment>();
            for (Comment comment : list) {
                rt.add(new KpCommentImp(comment));
            }
            return rt;
        }

        return null;
    }

    @Override
    public String submitNews(String content, String photo, String replyId, double[] location,
            KpCallback progress) {
        Status rt = null;

        // Starts as ERROR_UNKNOWN, so a null result with no exception keeps that code.
        setLastError(ERROR_UNKNOWN);

        try {
            // The arguments pick one of six client calls. A photo selects an upload, a location
            // adds location[0] and location[1], and replyId is used only without a photo. For
            // example, no photo, no location and replyId "42" becomes updateStatus(content, 42L).
            // A replyId that is not numeric makes Long.valueOf throw NumberFormatException, which
            // this catch does not handle.
            if (photo == null) {
                if (location == null) {
                    if (replyId == null) {
                        rt = mWeibo.updateStatus(content);
                    } else {
                        rt = mWeibo.updateStatus(content, Long.valueOf(replyId));
                    }
                } else {
                    if (replyId == null) {
                        rt = mWeibo.updateStatus(content, location[0], location[1]);
                    } else {
                        rt = mWeibo.updateStatus(content, Long.valueOf(replyId), location[0],
                                location[1]);
                    }
                }
            } else {
                if (location == null) {
                    rt = mWeibo.uploadStatus(content, new File(photo), progress);
                } else {
                    rt = mWeibo.uploadStatus(content, new File(photo), location[0], location[1],
                            progress);
                }
            }
        } catch (WeiboException e) {
            e.printStackTrace();
            e.getMessage();
            setLastError(ERROR_NETWORK);
        }

        if (rt != null) {
            // A returned status with id 0 is reported as ERROR_ALREAY_EXIST instead of success.
            if (rt.getId() != 0) {
                setLastError(ERROR_OK);
                return String.valueOf(rt.getId());
            }
            setLastError(ERROR_ALREAY_EXIST);
        }

        if (ConfigManager.DEBUG) {
            Log.d("SinaWeibo", String.format("submit: s=%s\n", rt == null ? rt : rt.toString()));
        }

        return null;
    }

    @Override
    public String submitComment(String content, String newsId, String commentId) {
        Comment rt = null;

        try {
            // Both ids are passed to the client as strings; only a non-null comment with a nonzero
            // id yields a returned id, and anything else returns null.
            rt = mWeibo.updateComment(content, newsId, commentId);
            if (rt != null && rt.getId() != 0) {
                return String.valueOf(rt.getId());
            }
        } catch (WeiboException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public List<KpContent> search(String word, KpPage page) {
        return null;
    }

    @Override
    public KpUser showUser(String id) {
        KpUserImp u = null;
        try {
            // If the request throws, u stays null and null is returned.
            u = new KpUserImp(mWeibo.showUser(id));
        } catch (WeiboException e) {
            e.printStackTrace();
        }
        return u;
    }

    @Override
    public KpUser getUser() {
        return null;
    }

    private Paging toPaging(KpPage page) {
        // Only the page number is carried into the client's Paging.
        return new Paging(page.getPage());
    }

    private boolean hasPhoto(Status s) {
        // A status counts as having a photo if any of its three picture sizes has a URL that
        // passes Utils.isVaildHttp.
        return Utils.isVaildHttp(s.getThumbnail_pic())
                || Utils.isVaildHttp(s.getBmiddle_pic())
                || Utils.isVaildHttp(s.getOriginal_pic());
    }

    class KpCommentImp extends KpComment {
        public KpCommentImp(Comment c) {
            super(SinaWeibo.this);
            mId = String.valueOf(c.getId());
            mDate = c.getCreatedAt();
            mLatitude = c.getLatitude();
            mLongitude = c.getLongitude();
            mText = c.getText();
            // The comment's author is wrapped the same way as a status author.
            mUser = new KpUserImp(c.getUser());
        }
    }

    class KpContentImp extends KpContent {
        public KpContentImp(final Status s) {
            super(SinaWeibo.this);
            mText = s.getText();
            mLatitude = s.getLatitude();
            mLongitude = s.getLongitude();
            mIsRetweet = s.isRetweet();
            mDate = s.getCreatedAt();

            mId = String.valueOf(s.getId());
            mUser = new KpUserImp(s.getUser());

            // Each photo field is a two-element array holding the URL then null; a size whose URL
            // fails the check leaves its field unset.
            if (Utils.isVaildHttp(s.getThumbnail_pic())) {
                mSmallPhotoUrl = new String[] {
                        s.getThumbnail_pic(), null
                };
            }
            if (Utils.isVaildHttp(s.getBmiddle_pic())) {
                mMiddlePhotoUrl = new String[] {
                        s.getBmiddle_pic(), null
                };
            }
            if (Utils.isVaildHttp(s.getOriginal_pic())) {
                mBigPhotoUrl = new String[] {
                        s.getOriginal_pic(), null
                };
            }

            // Wraps the retweeted status recursively, so the whole retweet chain becomes nested
            // KpContentImp objects.
            Status retweet = s.getRetweeted_status();
            if (retweet != null) {
                mRetweet = new KpContentImp(retweet);
            }

            // Set once all fields are copied, so every status wrapped here passes the isVaild
            // check in the fetch loops.
            mIsVaild = true;
        }
    }

    class KpUserImp extends KpUser {
        public KpUserImp(User u) {
            super(SinaWeibo.this);
            mName = u.getName();
            mLocation = u.getLocation();
            mDescription = u.getDescription();
            // The second element is a fixed site address paired with the avatar URL.
            mHeadURL = new String[] {
                    u.getProfileImageURL().toString(), "http://www.weibo.com"
            };
        }
    }
}
