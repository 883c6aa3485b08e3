/*
 * Signs a user into Sina Weibo over OAuth on a background thread, with either a name and password
 * typed into an XAuthDialog or a web page shown by WebViewActivity. OAuthLoginThread gets a
 * request token and then an oauth_verifier, from a JSON reply or from the redirect URL that
 * mOAuthCallback receives. It trades the verifier for an access token, saves the token and secret
 * through SourceManager, then runs logout and login in turn, blocking on mEvent until each
 * callback fires. Progress dialogs and the error display are posted to a Handler made when the
 * thread object is built, so it must be built on a thread with a Looper.
 */
package com.ixvatra.login;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.ixvatra.dialog.XAuthDialog;
import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.R;
import com.ixvatra.pai.WebViewActivity;
import com.ixvatra.source.KpSource;
import com.ixvatra.source.SourceManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.HttpClient;
import weibo4android.http.RequestToken;
import weibo4android.http.Response;
import weibo4android.org.json.JSONObject;

public class SinaWeiboLogin {

	/**
	 * Shared across calls, so a second XAuthLogin while this dialog is still showing does nothing.
	 */
	static XAuthDialog mXAuthDialog = null;

	/**
	 * Once the user submits the dialog, OAuthLoginThread runs with the entered credentials. The
	 * caller's callback runs and the dialog closes only on ERROR_OK; on any other result the
	 * dialog stays open for another try and the callback is not called.
	 */
	public static void XAuthLogin(final Context context, final KpCallback callback) {
		if (mXAuthDialog == null || !mXAuthDialog.isShowing()) {
			mXAuthDialog = new XAuthDialog(context, KpSource.ID.SINA_WEIBO, new KpCallback() {

				@Override
				public void call(Map<String, Object> result) {
					String name = (String) result.get("name");
					String password = (String) result.get("password");

					new OAuthLoginThread(context, new KpCallback() {

						@Override
						public void call(Map<String, Object> result) {
							// OAuthLoginThread.run always puts "ret" as a boxed int, so this
							// unboxing cast holds.
							int error = (Integer) result.get("ret");
							if (error == KpSource.ERROR_OK) {
								callback.doCall(result);
								mXAuthDialog.xDismiss();
							}
						}
					}, name, password).start();
				}
			});
			mXAuthDialog.show();
		}
	}

	/**
	 * Null name and password send the thread down the browser path, and the callback gets the
	 * result whatever it is.
	 */
	public static void OAuthLogin(Context context, KpCallback callback) {
		new OAuthLoginThread(context, callback, null, null).start();
	}

	static class OAuthLoginThread extends Thread {

		Context mContext;
		private String mUserName;
		private String mPassword;
		/**
		 * Set from the JSON reply on the password path or from the redirect URL on the browser
		 * path; still null afterwards gives ERROR_CANCLE.
		 */
		String mOAuthVerifer;
		/**
		 * run() clears this before each asynchronous step and the callbacks set it; volatile so
		 * run's wait(100) poll sees the write even if the notify comes before run starts waiting.
		 */
		volatile boolean mEvent;

		private KpCallback mOAuthCallback = new KpCallback() {

			@Override
			public void call(Map<String, Object> result) {
				String callbackUrl = (String) result.get("ret");
				if (callbackUrl != null) {
					// 拿到OAuthVerifer
					Uri uri = Uri.parse(callbackUrl);
					mOAuthVerifer = uri.getQueryParameter("oauth_verifier");
				}
				mEvent = true;
				synchronized (OAuthLoginThread.this) {
					OAuthLoginThread.this.notify();
				}
			};
		};

		/**
		 * Only wakes run(); the logout and login results are not read.
		 */
		private KpCallback mLoginCallback = new KpCallback() {

			@Override
			public void call(Map<String, Object> result) {
				mEvent = true;
				synchronized (OAuthLoginThread.this) {
					OAuthLoginThread.this.notify();
				}
			};
		};
		private KpCallback mCallback;
		private Handler mHandler = new Handler();

		/**
		 * A non-null name shows the binding message, otherwise the web-loading message, straight
		 * away.
		 */
		public OAuthLoginThread(Context context, KpCallback callback, String userName, String passWord) {
			mContext = context;
			mCallback = callback;
			mUserName = userName;
			mPassword = passWord;
			if (mUserName != null) {
				showBinding();
			} else {
				showLoading();
			}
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

		private static String encodeParam(String value) {
			try {
				// String.valueOf turns null into "null" rather than throwing; UTF-8 is a charset
				// every Java platform must support.
				return URLEncoder.encode(String.valueOf(value), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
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
			final Map<String, Object> result = new HashMap<String, Object>();
			// Stays ERROR_UNKNOWN when no request token comes back or a WeiboException or
			// interrupt cuts the flow short.
			int error = KpSource.ERROR_UNKNOWN;

			try {
				Weibo weibo = new Weibo();
				RequestToken requestToken = null;
				String redirectUrl = "ixvatra://oauth";

				// Only the browser path registers redirectUrl, so WebViewActivity can catch the
				// redirect that carries the verifier.
				if (mUserName != null) {
					requestToken = weibo.getOAuthRequestToken();
				} else {
					requestToken = weibo.getOAuthRequestToken(redirectUrl);
				}

				if (ConfigManager.DEBUG) {
					Log.d("SinaWeibo", String.format("OAuthLoginThread: requestToken=%s\n",
							requestToken == null ? null : requestToken.getAuthenticationURL()));
				}

				if (requestToken != null) {
					if (mUserName != null) {
						String url = requestToken.getAuthenticationURL().toString();
						// Asks for a JSON reply instead of a redirect, so the verifier comes back
						// in the response body.
						url += "&oauth_callback=json&display=page&userId=" + encodeParam(mUserName) + "&passwd="
								+ encodeParam(mPassword);
						HttpClient httpClient = new HttpClient();
						Response respone = httpClient.get(url);

						if (respone != null) {
							JSONObject json = respone.asJSONObject();
							if (json != null) {
								mOAuthVerifer = json.optString("oauth_verifier", null);
							}
						}
					} else {
						// 拿到OAuthVerifer
						hideLoading();
						// Cleared before the page opens; the loop below blocks until
						// mOAuthCallback sets it.
						mEvent = false;
						WebViewActivity.doStartActivity(mContext, mOAuthCallback, R.string.setting_oauth, requestToken.getAuthenticationURL(),
								redirectUrl);
						synchronized (OAuthLoginThread.this) {
							while (!mEvent) {
								wait(100);
							}
						}
						showBinding();
					}
					if (ConfigManager.DEBUG) {
						Log.d("SinaWeibo", String.format("OAuthLoginThread: mOAuthVerifer=%s\n", mOAuthVerifer));
					}
					if (mOAuthVerifer != null) {
						// 拿到AccessToken
						AccessToken accessToken = requestToken.getAccessToken(mOAuthVerifer);
						if (ConfigManager.DEBUG) {
							if (accessToken != null) {
								Log.d("SinaWeibo", "OAuthLoginThread: accessToken received\n");
							} else {
								Log.d("SinaWeibo", "OAuthLoginThread: accessToken=null\n");
							}
						}
						if (accessToken != null) {
							// Token first, secret second, as a two-element array.
							boolean success = SourceManager.getInstance().saveAccout(KpSource.ID.SINA_WEIBO,
									new String[] { accessToken.getToken(), accessToken.getTokenSecret() });
							if (success) {
								// Set as soon as the account is saved; the logout and login that
								// follow do not change it.
								error = KpSource.ERROR_OK;
								mEvent = false;
								// Logging out and back in lets the source pick up the new token;
								// each step waits for mLoginCallback.
								SourceManager.getInstance().logout(KpSource.ID.SINA_WEIBO, mLoginCallback);
								synchronized (OAuthLoginThread.this) {
									while (!mEvent) {
										wait(100);
									}
								}
								mEvent = false;
								SourceManager.getInstance().login(KpSource.ID.SINA_WEIBO, mLoginCallback);
								synchronized (OAuthLoginThread.this) {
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
			} catch (WeiboException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reached after exceptions too: hides progress, posts the error display for whatever
			// code, then reports on this worker thread.
			hideLoading();
			final int _error = error;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					CommonLogin.showError(mContext, _error);
				}
			});
			result.put("id", KpSource.ID.SINA_WEIBO);
			result.put("ret", error);
			mCallback.doCall(result);
		}

	}
}
