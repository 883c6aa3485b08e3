/*
 * Drives account binding end to end under Robolectric, with a StandInServer answering as the
 * sign-in services: setUp mounts the SD card, starts the server and builds a SettingActivity, and
 * tearDown stops the server. Sina is bound through a OneKeyShareActivity list row and its
 * XAuthDialog. QQ and Renren go through signInOnPage, which opens WebViewActivity, fetches the
 * page it loaded from the server itself and hands the server's redirect to the WebView's client.
 * Each outcome is checked three ways: the accounts SourceManager.readAccout returns, the toasts
 * shown, and the bound labels on the share rows and the settings screen.
 */
package com.ixvatra.pai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.ixvatra.TestSupport;
import com.ixvatra.dialog.XAuthDialog;
import com.ixvatra.source.KpSource.ID;
import com.ixvatra.source.SourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Logging in: the settings screen's account buttons, Sina's name and
 * password dialog, QQ's and Renren's pages in WebViewActivity, the stand-in server as the services.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Exact label and toast texts the app shows; the assertions compare against them character for
	 * character, so they must match the app's strings.
	 */
	private static final String BOUND = "已绑定";
	private static final String UNBOUND = "未绑定";
	private static final String BIND_OK = "账号绑定成功";
	private static final String BIND_FAILED = "账号绑定失败";

	/**
	 * A fresh server per test, started in setUp and stopped in tearDown, so accounts and sign-ins
	 * from one test don't reach the next.
	 */
	private StandInServer mServer;
	/**
	 * qqAndRenrenSignInOnTheirPage taps this one instance's buttons and reads its labels after
	 * each bind, so those labels must refresh on it without rebuilding the activity.
	 */
	private SettingActivity mSettings;

	@Before
	public void setUp() {
		TestSupport.mountSdCard();
		mServer = TestSupport.startServer(null);
		mSettings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(mServer);
	}

	/** Sina from the share list's row: the name and password dialog, then the account is bound. */
	@Test
	public void sinaSignsInWithNameAndPassword() throws Exception {
		// A Wi-Fi-only device: no mobile network at all.
		ConnectivityManager cm = (ConnectivityManager) mSettings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no mobile entry, a lookup of the mobile network finds nothing, so the Sina sign-in
		// has to get by on the connected Wi-Fi entry alone.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// No file is written at this path; the test uses only the source list, not the picture.
		Intent share = new Intent(mSettings, OneKeyShareActivity.class).putExtra("owner", "EffectActivity")
				.putExtra("path", "/sdcard/keniupai/none.jpg");
		OneKeyShareActivity a = Robolectric.buildActivity(OneKeyShareActivity.class, share).setup().get();
		ListView sources = a.findViewById(R.id.one_pic_list);
		// Row 0 is Sina and row 1 is QQ; both start out unbound.
		assertEquals(UNBOUND, text(sources.getChildAt(0), R.id.user_name));
		sources.getChildAt(0).performClick();
		XAuthDialog dlg = (XAuthDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());

		((EditText) dlg.findViewById(R.id.name)).setText("alice");
		// The first tap has a name but no password, so the dialog must stay open with an error
		// toast; idling the main looper runs that toast.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast("用户名和密码不能为空"));
		assertTrue(dlg.isShowing());

		((EditText) dlg.findViewById(R.id.password)).setText("secret");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With both fields filled, the server is contacted off the main thread, so the test waits
		// up to 10 s for the dialog to close.
		TestSupport.waitFor(() -> !dlg.isShowing(), 10000);

		String[] account = SourceManager.getInstance().readAccout(ID.SINA_WEIBO);
		assertEquals(2, account.length); // token and secret
		// Sina's saved account is two strings, and both must be non-empty and different from each
		// other.
		assertTrue(account[0].length() > 0 && account[1].length() > 0 && !account[0].equals(account[1]));
		assertTrue(ShadowToast.showedToast(BIND_OK));
		assertEquals(BOUND, text(sources.getChildAt(0), R.id.user_name));
		assertTrue(((CheckBox) sources.getChildAt(0).findViewById(R.id.one_key_checkbox)).isChecked());
		assertEquals(UNBOUND, text(sources.getChildAt(1), R.id.user_name));
		// A newly built SettingActivity reads the stored accounts, which shows the binding
		// outlasts the share screen.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(BOUND, text(settings.getWindow().getDecorView(), R.id.sina_user_name));
		assertEquals(UNBOUND, text(settings.getWindow().getDecorView(), R.id.qq_user_name));
	}

	/**
	 * QQ and Renren: the page opens in WebViewActivity; a refused page binds nothing, an accepted
	 * one binds the account.
	 */
	@Test
	public void qqAndRenrenSignInOnTheirPage() throws Exception {
		// An empty name makes the server refuse, so the bind fails and nothing is stored for
		// Renren.
		signInOnPage(R.id.xiaonei_source_logo, "http://graph.renren.com/oauth/authorize?", "");
		assertTrue(ShadowToast.showedToast(BIND_FAILED));
		assertNull(SourceManager.getInstance().readAccout(ID.RENREN_SNS));

		// Clearing the toasts makes each showedToast check see only the round that follows.
		ShadowToast.reset();
		signInOnPage(R.id.xiaonei_source_logo, "http://graph.renren.com/oauth/authorize?", "carol");
		assertTrue(ShadowToast.showedToast(BIND_OK));
		// Renren keeps one string after a bind, whereas QQ at 293 keeps two.
		assertEquals(1, SourceManager.getInstance().readAccout(ID.RENREN_SNS).length);
		assertEquals(BOUND, text(mSettings.getWindow().getDecorView(), R.id.xiaonei_user_name));

		ShadowToast.reset();
		signInOnPage(R.id.qq_source_logo, "http://open.t.qq.com/cgi-bin/authorize?oauth_token=", "");
		assertTrue(ShadowToast.showedToast(BIND_FAILED));
		assertNull(SourceManager.getInstance().readAccout(ID.QQ_WEIBO));

		ShadowToast.reset();
		signInOnPage(R.id.qq_source_logo, "http://open.t.qq.com/cgi-bin/authorize?oauth_token=", "bob");
		assertTrue(ShadowToast.showedToast(BIND_OK));
		assertEquals(2, SourceManager.getInstance().readAccout(ID.QQ_WEIBO).length);
		assertEquals(BOUND, text(mSettings.getWindow().getDecorView(), R.id.qq_user_name));
	}

	/**
	 * Taps the account button and plays the user on the page WebViewActivity opens: the page is
	 * fetched as the user named there, and its redirect goes to the activity's WebViewClient.
	 */
	private void signInOnPage(int button, String page, String name) throws Exception {
		mSettings.findViewById(button).performClick();
		// The start of WebViewActivity may come only after the click returns, so the test waits
		// for the intent before building the activity from it.
		TestSupport.waitFor(() -> shadowOf(mSettings).peekNextStartedActivity() != null, 10000);
		ActivityController<WebViewActivity> c = Robolectric
				.buildActivity(WebViewActivity.class, shadowOf(mSettings).getNextStartedActivity()).setup();
		WebView web = c.get().findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(page));

		// The appended name tells the server which user signs in, and an empty one refuses.
		// Redirects are not followed so that the 302 and its Location header can be read.
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "&name=" + name).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		String redirect = conn.getHeaderField("Location");
		// The activity's WebViewClient must claim the redirect (return true) and finish the
		// activity; the bind result is reached from there.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// The count is taken after the activity is destroyed, so the wait ends only on a new toast
		// reporting the bind result.
		int toasts = ShadowToast.shownToastCount();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
