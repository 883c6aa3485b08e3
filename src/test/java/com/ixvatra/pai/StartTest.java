/*
 * Robolectric tests that drive the app's start path: the application's own startup (crash handler,
 * background service), the splash screen handing off to the camera screen, the first-install
 * shortcut and guide, the help gallery's page dots, the options menu, and the About and
 * update-query dialogs. Each test builds activities through Robolectric and reads what they
 * started, broadcast or showed from the shadows' queues, so each assertion takes the next entry in
 * order. setUp gives every test a mounted SD card and one back-facing camera, and clears
 * ConfigManager's cached first-install flag so that state is read afresh.
 */
package com.ixvatra.pai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.PopupWindow;

import com.ixvatra.TestSupport;
import com.ixvatra.service.MainService;
import com.ixvatra.utils.CameraManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.util.List;

/** Start and first install, help pages, the options menu and About. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The application whose shadow holds the started-service, started-activity and broadcast
	 * queues that are read across activities below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.mountSdCard();
		TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// Without clearing this static, ConfigManager would keep the first-install value an
		// earlier test loaded.
		TestSupport.setStatic(ConfigManager.class, "mIsFirstInstall", null);
	}

	/**
	 * Runs the camera activity's full setup with the given intent, then creates its preview
	 * surface so the camera can start previewing; the first test checks the preview and the hidden
	 * loading view right after this returns.
	 */
	private SnapActivity startSnap(Intent intent) {
		SnapActivity snap = Robolectric.buildActivity(SnapActivity.class, intent).setup().get();
		TestSupport.createSurface(snap.findViewById(R.id.camera_preview));
		return snap;
	}

	@Test
	public void firstStartOpensCameraThenGuideThenModePopup() throws Exception {
		// These are checked before any activity is built, so the crash handler and the service
		// start come from the application's own startup.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash finishes itself during setup and leaves its next screen in its queue; that
		// intent is reused below to start the camera screen a second time.
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SnapActivity.class.getName(), next.getComponent().getClassName());

		SnapActivity snap = startSnap(next);
		assertTrue(shadowOf(CameraManager.getCamera()).isPreviewing());
		assertEquals(View.GONE, snap.findViewById(R.id.camera_loading).getVisibility());

		// First install: a launcher shortcut to the launcher activity, then the two-page guide.
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Exactly one broadcast, the shortcut install; the second start below expects the count to
		// stay at one.
		assertEquals(1, broadcasts.size());
		Intent shortcut = broadcasts.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());

		// With flag 0 the help screen shows the two-page first-open gallery, whereas help started
		// without extras shows eleven pages.
		ShadowActivity.IntentForResult guide = shadowOf(snap).getNextStartedActivityForResult();
		assertEquals(HelpActivity.class.getName(), guide.intent.getComponent().getClassName());
		assertEquals(0, guide.intent.getIntExtra("flag", -1));
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, guide.intent).setup().get();
		assertEquals(2, ((Gallery) help.findViewById(R.id.first_open_gallery)).getAdapter().getCount());
		help.onBackPressed();
		assertTrue(help.isFinishing());

		// Back from the guide, the mode popup opens over the camera screen.
		shadowOf(snap).receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
		// The popup appears some time after the cancelled result arrives, so the test polls for up
		// to two seconds instead of asserting at once.
		TestSupport.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null, 2000);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertNotNull(popup.getContentView().findViewById(R.id.mode_gif));

		// A later start of the app is no first install: no shortcut, no guide.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// The queue was drained just above so the null check sees only what this start does; the
		// flag is cleared again so the saved state, no longer a first install, is read.
		TestSupport.setStatic(ConfigManager.class, "mIsFirstInstall", null);
		startSnap(next);
		// Still one: the count includes the first start's shortcut, so no new broadcast was sent.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void helpShowsElevenPagesAndTheDotFollows() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		Gallery gallery = help.findViewById(R.id.gallery);
		assertEquals(11, gallery.getAdapter().getCount());
		// point_a marks the current page; every other dot shows point_b.
		assertEquals(R.drawable.point_a, dot(help, R.id.page1));

		// Index 4 is the fifth page, so page5 takes point_a and page1 returns to point_b; idling
		// the looper lets posted selection work run before the dots are read.
		gallery.setSelection(4);
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.point_b, dot(help, R.id.page1));
		assertEquals(R.drawable.point_a, dot(help, R.id.page5));
		// Index 10 is the last page, so the dot moves to page11.
		gallery.setSelection(10);
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.point_b, dot(help, R.id.page5));
		assertEquals(R.drawable.point_a, dot(help, R.id.page11));

		help.findViewById(R.id.cm_btn_left).performClick();
		assertTrue(help.isFinishing());
	}

	/**
	 * Reads which drawable resource the view's background came from, which tells the two dot
	 * states apart.
	 */
	private static int dot(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void optionsMenuHasFiveItemsAndOpensEach() throws Exception {
		SnapActivity snap = startSnap(new Intent());
		// Taking this entry off the queue first lets each assertStarted below read the activity
		// its own menu item opened.
		shadowOf(snap).getNextStartedActivity(); // the first-install guide
		// What the window does for the menu key: it asks the activity for its options panel.
		Menu menu = new RoboMenu(snap);
		assertTrue(snap.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		int[] titles = { R.string.menu_update, R.string.menu_help, R.string.menu_advanced_setting,
				R.string.menu_skin, R.string.menu_about };
		// Order is checked, not only count: update, help, advanced setting, skin, about.
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(app.getString(titles[i]), menu.getItem(i).getTitle().toString());
		}

		// Each start is checked straight after its click, since assertStarted consumes the next
		// queue entry.
		shadowOf(snap).clickMenuItem(R.id.menu_help);
		assertStarted(snap, HelpActivity.class);
		shadowOf(snap).clickMenuItem(R.id.menu_advanced_setting);
		assertStarted(snap, SettingActivity.class);
		shadowOf(snap).clickMenuItem(R.id.menu_skin);
		assertStarted(snap, ChangeSkinActivity.class);

		shadowOf(snap).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.menu_about), shadowOf(about).getTitle().toString());
		String msg = shadowOf(about).getMessage().toString();
		// The message is passed as the failure text so a mismatch shows what the dialog said.
		assertTrue(msg, msg.contains(IxvatraPai.mDisplayVersion) && msg.contains(IxvatraPai.mDate));

		// The update query: a progress dialog while the update host is asked; it serves no list here.
		StandInServer server = TestSupport.startServer(null);
		try {
			shadowOf(snap).clickMenuItem(R.id.menu_update);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			String error = app.getString(R.string.msg_update_net_error);
			// The error toast comes after the query is answered, so the test polls for up to five
			// seconds; by then the progress dialog must be closed.
			TestSupport.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000);
			assertEquals(error, ShadowToast.getTextOfLatestToast());
			assertFalse(progress.isShowing());
			// The request log shows the query did reach the configured update URL before failing.
			assertTrue(server.getLog().toString(), server.getLog().contains("GET " + ConfigManager.getUpdateXmlUrl()));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running for later
			// tests.
			TestSupport.stopServer(server);
		}
	}

	private static void assertStarted(Activity from, Class<?> cls) {
		// Consumes the next started activity and compares its class name.
		assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}
}
