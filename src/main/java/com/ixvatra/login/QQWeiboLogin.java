/*
 * Runs a QQ Weibo OAuth login on a background thread. It requests a token, shows the authorize
 * page in WebViewActivity, exchanges the returned verifier for an access token, saves the token
 * pair, then logs the source out and back in. Between each asynchronous step the worker blocks on
 * its own monitor, and a callback releases it by setting mEvent and notifying. Dialogs and the
 * result toast are posted to the thread that built the worker, and the caller's callback receives
 * a map with id and ret at the end.
 */
package com.ixvatra.login;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.R;
import com.ixvatra.pai.WebViewActivity;
import com.ixvatra.source.KpSource;
import com.ixvatra.source.SourceManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.OAuthClient;

import java.util.HashMap;
import java.util.Map;

public class QQWeiboLogin {
	
	public static void XAuthLogin(Context context, KpCallback callback) {
	}

	public static void OAuthLogin(Context context, KpCallback callback) {
		IxvatraPai.showProgress(context, R.string.wait, R.string.msg_web_loading, true);
		new OAuthLoginThread(context, callback).start();
	}
    
	static class OAuthLoginThread extends Thread {
		/**
		 * Either callback sets this, and it is cleared before each asynchronous step; it is
		 * volatile so the polling loops see the other thread's write.
		 */
		volatile boolean mEvent;
		/**
		 * Holds the redirect URL from the authorize page, or null when none came back. It is
		 * written before the volatile mEvent, so a waiter that sees mEvent true also sees it.
		 */
		String mResult;
		Context mContext;
		
		private KpCallback mOAuthCallback = new KpCallback() {
			@Override
			public void call(Map<String, Object> hashMap) {
				mResult = (String) hashMap.get("ret");
				mEvent = true;
				synchronized(OAuthLoginThread.this) {
					OAuthLoginThread.this.notify();
				}				
			}
		};
		
		private KpCallback mLoginCallback = new KpCallback() {
			@Override
			public void call(Map<String, Object> hashMap) {
				mEvent = true;
				synchronized(OAuthLoginThread.this) {
					OAuthLoginThread.this.notify();
				}				
			}
		};
		
		private KpCallback mCallback;
		private Handler mHandler;
		
		public OAuthLoginThread(Context context, KpCallback callback) {
			// A no-argument Handler binds to the calling thread's Looper, so the worker must be
			// built on a thread that has one, normally the UI thread, for the posted dialogs and
			// toasts to run there.
			mHandler = new Handler();
			mContext = context;
			mCallback = callback;
			
			showLoading();
		}
		
		private void showLoading() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					IxvatraPai.showProgress(mContext, R.string.wait, R.string.msg_web_loading, true);
				}				
			});
		}
		
		private void showBinding() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					IxvatraPai.showProgress(mContext, R.string.wait, R.string.msg_accout_binding, true);
				}
			});
		}
		
		private void hideLoading() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					IxvatraPai.hideProgress();
				}
			});
		}

		@Override
		public void run() {
			Map<String, Object> result = new HashMap<String, Object>();
			int error = KpSource.ERROR_UNKNOWN;
			String authorizeUrl = null;
			
			try {
				String redirectUrl = "ixvatra://oauth";
				OAuth oauth = new OAuth(redirectUrl);
				OAuthClient oauthClient = new OAuthClient();

				oauth = oauthClient.requestToken(oauth);
    			if (ConfigManager.DEBUG) {
    				String token = (oauth == null? null: oauth.getOauth_token());
    				Log.d("QQWeibo", String.format("OAuthLoginThread: oauth_token=%s\n", token));
    			}

    			// Status 0 is required to go on; otherwise the flow drops to reporting with
    			// ERROR_UNKNOWN.
    			if ((oauth != null) && (oauth.getStatus() == 0)) {
	    			String oauth_token = oauth.getOauth_token();
	    			authorizeUrl = "http://open.t.qq.com/cgi-bin/authorize?oauth_token=" + oauth_token;
	   				
	   				hideLoading();
	   				
	   				// Reset before the page launches so that an earlier signal cannot end the wait
	   				// below.
	   				mEvent = false;
	   				WebViewActivity.doStartActivity(
	   							mContext, mOAuthCallback, R.string.setting_oauth, authorizeUrl, redirectUrl);
	   				
	   				// wait until the authorization page returns
	   				synchronized(this) {
	   					while (!mEvent) {
	   						// The 100 ms timeout rechecks mEvent, so a notify that fired before
	   						// this wait began does not leave the thread stuck.
	   						wait(100);
	   					}
	   				}
	   				
	    			showBinding();
	    			
	    			if (ConfigManager.DEBUG)
	    				Log.d("QQWeibo", String.format("OAuthLoginThread: mResult=%s\n", mResult));
	    			
	    			if (mResult != null) {
	    				Uri uri = Uri.parse(mResult);
	    				
	    				String oauth_verifier = uri.getQueryParameter("oauth_verifier");
	    				String redirect_token = uri.getQueryParameter("oauth_token");
	    				
	    	            oauth.setOauth_token(redirect_token);
	    	            oauth.setOauth_verifier(oauth_verifier);
	    				
	    				oauth = oauthClient.accessToken(oauth);
						if (ConfigManager.DEBUG) {
							if (oauth != null) {
								String msg = String.format("OAuthLoginThread: oauth_token=%s, oauth_token_secret=%s\n", 
												oauth.getOauth_token(), "<hidden>");
								Log.d("QQWeibo", msg);
							} else {
								Log.d("QQWeibo", "OAuthLoginThread: oauth=null\n");
							}
		    			}
	    				
	    				if (oauth != null) {
	    					// The account is stored as a two-element array, with the access token
	    					// first and the token secret second.
	    					String[] account = {oauth.getOauth_token(), oauth.getOauth_token_secret()};
	    					boolean success = SourceManager.getInstance().saveAccout(KpSource.ID.QQ_WEIBO, account);
	    					if (success) {
	    						error = KpSource.ERROR_OK;

	    						// 退出后台登录，用新账号重新登录
	    						mEvent = false;
	    						// Logout and then login each run to completion before the result
	    						// is reported. Their callback only sets mEvent, so their own
	    						// outcomes do not change error.
	    						SourceManager.getInstance().logout(KpSource.ID.QQ_WEIBO, mLoginCallback);
	    						
	    						synchronized(this) {
	    							while (!mEvent) {
	    								wait(100);
	    							}
	    						}
	    						
	    						mEvent = false;
	    						SourceManager.getInstance().login(KpSource.ID.QQ_WEIBO, mLoginCallback);
	    						
	    						synchronized(this) {
	    							while (!mEvent) {
	    								wait(100);
	    							}
	    						}
	    					}
	    				}
	    			} else {
	    				error = KpSource.ERROR_CANCLE;
	    			}
    			}
			} catch (Exception e) {
			    e.printStackTrace();
			}

			// Reached after success, failure or a caught exception, so whichever dialog is up is
			// cleared before the result toast.
			hideLoading();
			
			final int _error = error;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					CommonLogin.showError(mContext, _error);
				}
			});
			result.put("id", KpSource.ID.QQ_WEIBO);
			result.put("ret", error);
			// ret is ERROR_CANCLE when the page returned no URL and ERROR_OK once the account is
			// saved; otherwise it stays ERROR_UNKNOWN.
			mCallback.doCall(result);
		}
	}
}
