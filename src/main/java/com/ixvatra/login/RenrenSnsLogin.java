/*
 * Runs a Renren OAuth login on a background thread. It builds an authorization URL for the fixed
 * permission list, shows it in WebViewActivity, reads the access token or an error from the URL
 * the page returns, saves the token, then logs the source out and back in. Each asynchronous step
 * is awaited on the worker's own monitor, which is released when a callback sets mEvent and
 * notifies. Dialogs and the result toast are posted to the thread that built the worker, and the
 * caller's callback gets a map with id and ret at the end.
 */
package com.ixvatra.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.R;
import com.ixvatra.pai.WebViewActivity;
import com.ixvatra.source.KpSource;
import com.ixvatra.source.SourceManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.Util;

import java.util.HashMap;
import java.util.Map;

public class RenrenSnsLogin {
	/**
	 * Permission scopes passed in when the authorization URL is built.
	 */
	private static final String[] AUTH_PERMISSIONS = new String[] {
		    "read_user_feed",
		    "read_user_photo",
		    "read_user_comment",
		    "read_user_album",
		    "publish_comment",
		    "photo_upload",
		    "create_album",
		    "send_request",
		    }; 
	
	public static void XAuthLogin(Context context, KpCallback callback) {
	}

	public static void OAuthLogin(Context context, KpCallback callback) {
		// There is no progress call here, because the worker's constructor posts the loading
		// dialog itself.
		new OAuthLoginThread(context, callback).start();
	}
    
	static class OAuthLoginThread extends Thread {
		/**
		 * Either callback sets this, and it is cleared before each asynchronous step; it is
		 * volatile so the polling loops see the write from the callback's thread.
		 */
		volatile boolean mEvent;
		/**
		 * Holds the final URL from the web page, or null when it returned none. It is set before
		 * the volatile mEvent write, so the waiting thread sees it once mEvent is true.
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
			// constructed on a thread that has one, normally the UI thread.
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
			String authUrl = null;
			
			try {
				Renren renren = new Renren();
				
				authUrl = renren.getAuthenticationURL(AUTH_PERMISSIONS, 
						"http://graph.renren.com/oauth/login_success.html");
    			if (ConfigManager.DEBUG) {
    				Log.d("RenrenSns", String.format("OAuthLoginThread: url=%s\n", authUrl));
    			}

    			// An empty URL skips the whole flow and reports ERROR_UNKNOWN.
    			if (!Utils.isEmpty(authUrl)) {
	   				hideLoading();
	
	   				// Reset before the page launches so that an earlier signal cannot satisfy the
	   				// wait below.
	   				mEvent = false;
	   				WebViewActivity.doStartActivity(
	   					mContext, mOAuthCallback, R.string.setting_oauth, 
	   					authUrl, "http://graph.renren.com/oauth/login_success.html");
	   				
	   				// wait until the authorization page returns
	   				synchronized(this) {
	   					while (!mEvent) {
	   						// The 100 ms timeout rechecks mEvent, so a notify sent before this
	   						// wait started does not block the thread for good.
	   						wait(100);
	   					}
	   				}
	   				
	    			showBinding();
	    			
					if (ConfigManager.DEBUG) {
						Log.d("RenrenSns", String.format("OAuthLoginThread: mResult=%s\n",
									mResult == null ? null : "<hidden>"));
					}
	    			
	    			// A null result counts as the user backing out and maps to ERROR_CANCLE, which
	    			// showError leaves silent.
	    			if (mResult == null) {
	    				error = KpSource.ERROR_CANCLE;
	    			} else {
	    				// The returned URL's parameters are read into a Bundle. An error parameter
	    				// means the grant failed; otherwise access_token carries the token.
	    				Bundle values = Util.parseUrl(mResult);
	        			String ret_error = values.getString("error");
	        			if (ret_error == null) {
	        				String accessToken = values.getString("access_token");
	        				if (ConfigManager.DEBUG) {
	        					Log.d("RenrenSns", String.format("OAuthLoginThread: accessToken=%s\n", 
	        								accessToken == null ? null : "<hidden>"));
	        				}
	
	        				if (accessToken != null) {
	        					// The token is handed to the Renren client first and then saved as
	        					// a one-element account array.
	        					renren.updateAccessToken(IxvatraPai.getContext(), accessToken);
	        					
	        					String[] account = {accessToken};
	        					boolean success = SourceManager.getInstance().saveAccout(KpSource.ID.RENREN_SNS, account);
	        					if (success) {
	        						error = KpSource.ERROR_OK;
	        						
	        						mEvent = false;
	        						// Logout and then login each run to completion before the
	        						// result is reported. Their callback only sets mEvent, so
	        						// their outcomes do not change error.
	        						SourceManager.getInstance().logout(KpSource.ID.RENREN_SNS, mLoginCallback);
	        						
	        						synchronized(this) {
	        							while (!mEvent) {
	        								wait(100);
	        							}
	        						}
	        						
	        						mEvent = false;
	        						SourceManager.getInstance().login(KpSource.ID.RENREN_SNS, mLoginCallback);
	        						
	        						synchronized(this) {
	        							while (!mEvent) {
	        								wait(100);
	        							}
	        						}
	        					}
	        				}
	        			} else if (ret_error.equalsIgnoreCase("access_denied")) {
	        				// Error values are compared ignoring case, and an error other than
	        				// access_denied or login_denied keeps ERROR_UNKNOWN.
	        				error = KpSource.ERROR_ACCESS_DENIED;
	        			} else if (ret_error.equalsIgnoreCase("login_denied")) {
	        				error = KpSource.ERROR_LOGIN_DENIED;
	        			}
	    			}
    			}
			} catch (InterruptedException e) {
			    // Only an interrupt during a wait lands here, and the reporting below still runs
			    // with the error value set so far.
			    e.printStackTrace();
			}
			
			hideLoading();

			final int _error = error;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					CommonLogin.showError(mContext, _error);
				}
			});
			result.put("id", KpSource.ID.RENREN_SNS);
			result.put("ret", error);
			// ret is ERROR_OK once the account is saved, ERROR_CANCLE when no URL came back, and a
			// denial code when the page named one; otherwise it stays ERROR_UNKNOWN.
			mCallback.doCall(result);
		}
	}
}
