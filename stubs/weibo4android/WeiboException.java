/*
 * Stand-in for the Sina Weibo client SDK (weibo4android), written from this app's calls: the
 * exception every client call throws when a request fails or its answer cannot be read.
 */
package weibo4android;

public class WeiboException extends Exception {

    public WeiboException(String msg) {
        super(msg);
    }

    public WeiboException(Exception cause) {
        super(cause);
    }
}
