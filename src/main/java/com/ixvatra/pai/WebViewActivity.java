/*
 * Shows a web page in an embedded WebView and watches its navigation for a URL that begins with a
 * given redirect prefix. The first matching URL is stored and the activity closes. Callers start
 * it through doStartActivity, which places the callback in VarCache and passes only its key in the
 * intent extras; onCreate looks the callback up with that key. onDestroy then hands the callback a
 * map whose "ret" entry is the captured URL. A progress bar follows page loading, and the title
 * buttons either close the page or reload it.
 */
package com.ixvatra.pai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.VarCache;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity implements View.OnClickListener
{
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private KpCallback mCallback;
	private String mInputUrl;
	private String mRedirectUrl;
	private String mResult;
	
	/**
	 * Allows one automatic retry: the first load error reloads the failing URL, and later errors
	 * are left to the WebView.
	 */
	private boolean mFirstError = true;
	
	private WebChromeClient mWebChromeClient = new WebChromeClient()
	{
		public void onProgressChanged(WebView view, int newProgress) 
		{
			mProgressBar.setProgress(newProgress);
			// Only 100 hides the bar, and any lower value shows it again, so a reload brings it
			// back.
			mProgressBar.setVisibility(newProgress==100 ? View.GONE : View.VISIBLE);
		}
		
	};
	

	private WebViewClient mWebViewClient = new WebViewClient(){
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			boolean result = false;
			// This is a prefix match, so a redirect of "R" also matches "R?code=7". Returning true
			// stops the WebView from loading the redirect target itself.
			if (mRedirectUrl!=null && url.startsWith(mRedirectUrl)) 
			{
				mResult = url;
				finish();
				result = true;
			}
			return result;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// URLs passed to loadUrl do not go through shouldOverrideUrlLoading, so an input URL
			// that already matches the prefix is caught here.
			if (mRedirectUrl!=null && url.startsWith(mRedirectUrl))
			{
				mResult = url;
				finish();
			}
		}
		
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) 
		{
			if (mFirstError) 
			{
				mFirstError = false;
				view.loadUrl(failingUrl);
			}	
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		setLeftButtonText(R.string.btn_return);
		setRightButtonText(R.string.btn_refresh);
		
		setLeftButtonStyle(1);
		setTilteOnClickListener(this);
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mWebView = (WebView) findViewById(R.id.webview);
		
		//get intent params...
		Bundle b = getIntent().getExtras();
		String title = b.getString("title");
		mInputUrl = b.getString("url");
		mRedirectUrl = b.getString("redirect");
		String callback = b.getString("callback");
		// Looks up the callback that doStartActivity stored in VarCache under this key.
		mCallback = (KpCallback)VarCache.getInstance().pop(callback);
		if (title!=null) {
			setTitleText(title);
		} else {
			setTitleText(R.string.activity_webview);
		}
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSavePassword(false);
		
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		
		// Queued on the view rather than loaded directly inside onCreate.
		mWebView.post(
			new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(mInputUrl);
				}
			}
		);
	}
	
	public void onDestroy() 
	{
		super.onDestroy();
		// mResult stays null unless a redirect URL was seen, so the callback also runs with a null
		// "ret" when the user leaves by the return button or back.
		if (mCallback!=null) {
			Map<String,Object> arg = new HashMap<String, Object>();
			arg.put("ret", mResult);
			mCallback.doCall(arg);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		WebView.disablePlatformNotifications();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		WebView.enablePlatformNotifications();
	}
	
	/**
	 * The callback goes through VarCache because only its string key travels in the intent. A null
	 * title makes onCreate fall back to the default title resource.
	 */
	public static void doStartActivity(Context context, KpCallback callback, String title, 
			String url, String redirectUrl) 
	{
		Intent i = new Intent(context, WebViewActivity.class);
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("url", url);
		b.putString("redirect", redirectUrl);
		b.putString("callback", VarCache.getInstance().push(callback));
		i.putExtras(b);
		context.startActivity(i);
	}
	
	public static void doStartActivity(Context context, KpCallback callback, int titleRid, 
			String url, String redirectUrl)
	{
		// Resolves the resource to a string first, so onCreate sees a real title and does not use
		// the default.
		doStartActivity(context, callback, context.getString(titleRid), url, redirectUrl);
	}

	@Override
	public void onClick(View v)
	{
		// The left title button closes without a result, and the right one reloads the current
		// page.
		switch (v.getId()) {
		case R.id.cm_btn_left:
			finish();
			break;
		case R.id.cm_btn_right:
			mWebView.reload();
			break;
		}
	}
	
}
