package com.ixvatra.pai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvatra.TestSupport;
import com.ixvatra.database.MessageDatabase;
import com.ixvatra.source.KpSource;
import com.ixvatra.source.SourceManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.SkinManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The settings screen, advanced settings and change skin, driven by taps on the
 * screens; the update host that serves skins is the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private StandInServer mServer;
	private ServerSocket mLink;

	@Before
	public void setUp() {
		TestSupport.mountSdCard();
		newProcess();
	}

	@After
	public void tearDown() throws IOException {
		TestSupport.stopServer(mServer);
		if (mLink != null) {
			mLink.close();
		}
	}

	/** ConfigManager's cached values as a new process finds them. */
	private static void newProcess() {
		for (String f : new String[] { "mIsRockStartup", "mIsRockStartupUnlockKeyGuard",
				"mIsRockStartupInProgram", "mRockStartupThreshold" }) {
			TestSupport.setStatic(ConfigManager.class, f, null);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static File draft(String name) throws Exception {
		File f = new File(TestSupport.DATA_DIR, name);
		Files.write(f.toPath(), TestSupport.jpeg(64, 48));
		return f;
	}

	@Test
	public void settingScreen() throws Exception {
		mServer = TestSupport.startServer(null); // the share screen signs its services in
		SourceManager.getInstance().saveAccout(KpSource.ID.QQ_WEIBO, new String[] { "bob", "secret" });
		File older = draft("draft1.jpg");
		File newer = draft("draft2.jpg");
		// Drafts as the share screen's save prompt leaves them: date key, comment, picture, services.
		MessageDatabase.getInstance().insert("20111028120000", "first draft", older.getPath(), "SINA_WEIBO");
		MessageDatabase.getInstance().insert("20111028130000", "second draft", newer.getPath(), "QQ_WEIBO");
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();

		assertEquals("未绑定", text(a, R.id.sina_user_name));
		assertEquals("已绑定", text(a, R.id.qq_user_name));
		assertEquals("未绑定", text(a, R.id.xiaonei_user_name));

		// The shake switch: button, text and the advanced link follow it.
		View rock = a.findViewById(R.id.setting_start_rock);
		View advanced = a.findViewById(R.id.setting_advanced_textview_layout);
		assertEquals(a.getString(R.string.setting_source_has_close), text(a, R.id.setting_rock_clue));
		assertEquals(View.GONE, advanced.getVisibility());
		rock.performClick();
		assertTrue(ConfigManager.isRockStartup());
		assertEquals(R.drawable.setting_rock_btn_open, shadowOf(rock.getBackground()).getCreatedFromResId());
		assertEquals(a.getString(R.string.setting_source_has_open), text(a, R.id.setting_rock_clue));
		assertEquals(View.VISIBLE, advanced.getVisibility());
		advanced.performClick();
		assertEquals(AdvancedSettingActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		rock.performClick();
		assertFalse(ConfigManager.isRockStartup());
		assertEquals(R.drawable.setting_rock_btn_close, shadowOf(rock.getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, advanced.getVisibility());

		// The newest draft is the first row; a tap opens the share screen with its comment.
		ListView box = a.findViewById(R.id.setting_message_box);
		assertEquals(2, box.getChildCount());
		assertEquals("second dra...", ((TextView) box.getChildAt(0).findViewById(R.id.messagebox_content)).getText().toString());
		// Rows asked for out of order, as when the list scrolls back up, each show their own draft.
		View second = box.getAdapter().getView(1, null, box);
		assertEquals("first draf...", ((TextView) second.findViewById(R.id.messagebox_content)).getText().toString());
		assertEquals("second dra...", ((TextView) box.getAdapter().getView(0, null, box).findViewById(R.id.messagebox_content)).getText().toString());
		box.getChildAt(0).findViewById(R.id.messagebox_content).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		OneKeyShareActivity s = Robolectric.buildActivity(OneKeyShareActivity.class, share).setup().get();
		assertEquals("second draft", ((EditText) s.findViewById(R.id.one_pic_comment)).getText().toString());

		// Delete asks first, then removes the row and its picture; the last one hides the box.
		box.getChildAt(0).findViewById(R.id.messagebox_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(newer.exists());
		assertTrue(older.exists());
		assertEquals(1, MessageDatabase.getInstance().selectAll().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.messagebox_layout).getVisibility());
		assertEquals(1, box.getChildCount());
		box.getChildAt(0).findViewById(R.id.messagebox_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(older.exists());
		assertEquals(0, MessageDatabase.getInstance().selectAll().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.messagebox_layout).getVisibility());
	}

	@Test
	public void advancedSettingsAreReadBackAfterRestart() {
		AdvancedSettingActivity a = Robolectric.buildActivity(AdvancedSettingActivity.class).setup().get();
		assertFalse(((CheckBox) a.findViewById(R.id.lock_screen_rock_check)).isChecked());
		assertEquals(5, ((SeekBar) a.findViewById(R.id.rock_level_seekbar)).getProgress());
		a.findViewById(R.id.lock_screen_rock_check_buddy).performClick();
		a.findViewById(R.id.other_program_rock_check).performClick();
		// The user drags the threshold bar to its right end.
		SeekBar bar = a.findViewById(R.id.rock_level_seekbar);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth(), 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth(), 1, 0));
		assertEquals(9, bar.getProgress());
		// Level 0 needs the hardest shake, level 9 the gentlest: the labels under the ends say so.
		ViewGroup column = (ViewGroup) bar.getParent();
		ViewGroup ends = (ViewGroup) column.getChildAt(column.indexOfChild(bar) + 1);
		assertEquals("用力摇", ((TextView) ends.getChildAt(0)).getText().toString());
		assertEquals("轻摇", ((TextView) ends.getChildAt(1)).getText().toString());

		newProcess();
		AdvancedSettingActivity b = Robolectric.buildActivity(AdvancedSettingActivity.class).setup().get();
		assertTrue(((CheckBox) b.findViewById(R.id.lock_screen_rock_check)).isChecked());
		assertTrue(((CheckBox) b.findViewById(R.id.other_program_rock_check)).isChecked());
		assertEquals(9, ((SeekBar) b.findViewById(R.id.rock_level_seekbar)).getProgress());
	}

	private static boolean marked(Activity a, int selectedId) {
		return a.findViewById(selectedId).getBackground() != null;
	}

	@Test
	public void changeSkin() throws Exception {
		// A missing skin package comes from the update host into the skin folder (not there yet on a
		// new install), with progress (shown every 200 ms, so over a slow network), and is then
		// chosen: saved, and the screen restarts with its mark.
		File served = new File(TestSupport.DATA_DIR, "served");
		File pkg = new File(served, "keniupai/vv2_fenhongzhilian.apk");
		pkg.getParentFile().mkdirs();
		byte[] bytes = new byte[1024 * 1024];
		bytes[7] = 42;
		Files.write(pkg.toPath(), bytes);
		mServer = TestSupport.startServer(served);
		System.setProperty("http.proxyPort", String.valueOf(slowLink(mServer.getPort())));
		ChangeSkinActivity a = Robolectric.buildActivity(ChangeSkinActivity.class).setup().get();
		assertTrue(marked(a, R.id.skin1_selected));
		a.findViewById(R.id.change_skin2).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar progress = dlg.findViewById(R.id.dl_skin_progressbar);
		TestSupport.waitFor(() -> a.isFinishing(), 10000);
		assertEquals("fenhongzhilian.apk", ConfigManager.readSkin());
		assertArrayEquals(bytes, Files.readAllBytes(SkinManager.getSkinFile("fenhongzhilian.apk").toPath()));
		// Kept in the app's own folder, where no other app can swap the package.
		assertEquals(new File(a.getFilesDir(), "skin"), SkinManager.getSkinFile("fenhongzhilian.apk").getParentFile());
		assertTrue(mServer.getLog().contains("GET http://dl.vendor.example/keniupai/vv2_fenhongzhilian.apk"));
		assertTrue(progress.getProgress() > 0);
		assertTrue(text(dlg, R.id.total_number).endsWith(" / 1.00MB"));
		assertFalse(dlg.isShowing());
		assertEquals(a.getString(R.string.dl_skin_success), ShadowToast.getTextOfLatestToast());
		ChangeSkinActivity b = Robolectric.buildActivity(ChangeSkinActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertTrue(marked(b, R.id.skin2_selected));
		assertFalse(marked(b, R.id.skin1_selected));

		// An installed one is saved at once.
		Files.write(SkinManager.getSkinFile("qiaokeli.apk").toPath(), new byte[] { 'P', 'K' });
		b.findViewById(R.id.change_skin3).performClick();
		assertEquals("qiaokeli.apk", ConfigManager.readSkin());
		assertTrue(b.isFinishing());

		// A skin the host lacks: the download fails and says so; the saved skin stays.
		ChangeSkinActivity c = Robolectric.buildActivity(ChangeSkinActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
		assertTrue(marked(c, R.id.skin3_selected));
		c.findViewById(R.id.change_skin4).performClick();
		TestSupport.waitFor(() -> c.getString(R.string.dl_skin_fail).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(c.getString(R.string.dl_skin_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("qiaokeli.apk", ConfigManager.readSkin());
		assertFalse(SkinManager.getSkinFile("lvsexinqing.apk").exists());
		assertFalse(c.isFinishing());
	}

	/** A slow network before the stand-in server: a proxy passing its answers on 32 KB each 20 ms. */
	private int slowLink(int hostPort) throws IOException {
		mLink = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket app = mLink.accept();
				Socket host = new Socket(InetAddress.getLoopbackAddress(), hostPort);
				daemon(() -> pipe(app.getInputStream(), host.getOutputStream(), 0));
				daemon(() -> pipe(host.getInputStream(), app.getOutputStream(), 20));
			}
		});
		return mLink.getLocalPort();
	}

	private static void pipe(InputStream in, OutputStream out, int pauseMs) throws Exception {
		byte[] buf = new byte[32 * 1024];
		for (int n; (n = in.read(buf)) > 0; Thread.sleep(pauseMs)) {
			out.write(buf, 0, n);
		}
		out.close();
	}

	private interface Work {
		void run() throws Exception;
	}

	private static void daemon(Work work) {
		Thread t = new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
				// the link or the test is over
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static String text(android.app.Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
