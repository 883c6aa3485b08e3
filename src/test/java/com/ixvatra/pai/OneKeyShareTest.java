package com.ixvatra.pai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatra.TestSupport;
import com.ixvatra.database.MessageDatabase;
import com.ixvatra.dialog.ShareProgressDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Sharing and its share report: the share screen as EffectActivity opens it, the three services
 * signed in, the stand-in server as their hosts and as the report host.
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyShareTest {

	private static final int[] BARS = { R.id.pg_sina, R.id.pg_qq, R.id.pg_renren };
	private static final TimeZone ZONE = TimeZone.getDefault();

	private StandInServer mServer;
	private File mPicture;

	@Before
	public void setUp() throws Exception {
		TestSupport.mountSdCard();
		mServer = TestSupport.startServer(null);
		mPicture = new File(TestSupport.DATA_DIR, "IMG_1.jpg");
		Files.write(mPicture.toPath(), TestSupport.jpeg(320, 240));
		// Accounts as a sign-in leaves them (the stand-in takes any non-empty token as that user).
		SourceManager.getInstance().saveAccout(ID.SINA_WEIBO, new String[] { "alice", "s1" });
		SourceManager.getInstance().saveAccout(ID.QQ_WEIBO, new String[] { "bob", "s2" });
		SourceManager.getInstance().saveAccout(ID.RENREN_SNS, new String[] { "carol" });
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(mServer);
		TimeZone.setDefault(ZONE);
	}

	@Test
	public void sharesPictureAndCommentToEachServiceThenReports() throws Exception {
		ActivityController<OneKeyShareActivity> c = open(mPicture);
		OneKeyShareActivity a = c.get();
		((EditText) a.findViewById(R.id.one_pic_comment)).setText("Sunset at the pier");
		a.findViewById(R.id.one_btn_right).performClick();

		// Each service's bar moves with its upload, one posted task at a time as the UI sees them.
		ShareProgressDialog dlg = (ShareProgressDialog) ShadowDialog.getLatestDialog();
		Map<Integer, Integer> moving = new HashMap<Integer, Integer>();
		long end = System.currentTimeMillis() + 20000;
		while (ShadowToast.shownToastCount() < 3 && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
				continue;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			for (int bar : BARS) {
				int p = ((ProgressBar) dlg.findViewById(bar)).getProgress();
				if (p > 0 && p < 100) {
					moving.put(bar, p);
				}
			}
		}
		assertEquals(3, moving.size());

		byte[] sent = Files.readAllBytes(mPicture.toPath());
		assertEquals(3, mServer.getPosts().size());
		for (StandInServer.Post p : mServer.getPosts()) {
			assertEquals("Sunset at the pier", p.text);
			assertArrayEquals(sent, p.picture);
		}
		for (String name : new String[] { "新浪微博", "腾讯微博", "人人网" }) {
			assertTrue(ShadowToast.showedToast("分享到" + name + "成功"));
		}
		assertFalse(dlg.isShowing());

		// Other apps: a chooser around ACTION_SEND with the picture.
		a.findViewById(R.id.one_btn_left).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(mPicture), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Leaving (Back ends in finish()) after a share needs no save prompt; the report goes out.
		a.finish();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		TestSupport.waitFor(() -> mServer.getLog().toString().contains("action=share"), 5000);
		String report = mServer.getLog().get(mServer.getLog().size() - 1);
		assertTrue(report, report.startsWith("GET http://stat.report.example/androidstat.html?"));
		assertTrue(report, report.contains("failedIds=&"));
		for (String id : new String[] { "SINA_WEIBO", "QQ_WEIBO", "RENREN_SNS" }) {
			assertTrue(report, report.contains(id));
		}
	}

	/**
	 * Only a network failure (ERROR_NETWORK) earns a Retry: with the stand-in down, Renren can't
	 * even sign in (a plain failure, not offered again), Sina and QQ fail on the network and are
	 * offered; Retry after the stand-in is back shares those two.
	 */
	@Test
	public void networkFailuresAreOfferedARetry() throws Exception {
		mServer.stop(); // the proxy now leads nowhere
		ActivityController<OneKeyShareActivity> c = open(mPicture);
		OneKeyShareActivity a = c.get();
		a.findViewById(R.id.one_btn_right).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);

		assertTrue(ShadowToast.showedToast("分享到人人网失败"));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		// The services fail in the order their uploads end.
		String msg = ((TextView) retry.findViewById(android.R.id.message)).getText().toString();
		assertTrue(msg, msg.equals("网络错误，分享到新浪微博,腾讯微博失败，是否重试？")
				|| msg.equals("网络错误，分享到腾讯微博,新浪微博失败，是否重试？"));

		mServer = TestSupport.startServer(null);
		retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() >= 5, 20000);
		assertTrue(ShadowToast.showedToast("分享到新浪微博成功"));
		assertTrue(ShadowToast.showedToast("分享到腾讯微博成功"));
		assertEquals(2, mServer.getPosts().size());
		assertEquals(0, mServer.getPosts(StandInServer.RENREN).size());
		c.pause().stop().destroy();
	}

	@Test
	public void onMobileNetworkABigPictureIsSentResampled() throws Exception {
		File big = new File(TestSupport.DATA_DIR, "IMG_2.jpg");
		Files.write(big.toPath(), noise(1600, 1200));
		assertTrue(big.length() > 150 * 1024);
		// Robolectric's device is on its mobile network, Wi-Fi off.
		ActivityController<OneKeyShareActivity> c = open(big);
		c.get().findViewById(R.id.one_btn_right).performClick();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() >= 3, 20000);

		assertEquals(3, mServer.getPosts().size());
		for (StandInServer.Post p : mServer.getPosts()) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(p.picture, 0, p.picture.length, o);
			assertEquals(p.service, 440, o.outWidth);
			assertEquals(p.service, 330, o.outHeight);
		}
		c.pause().stop().destroy();
	}

	/**
	 * Leaving with a new comment: Save keeps the draft and its unshared sources in the message
	 * box, and the settings screen opens it again as it was.
	 */
	@Test
	public void savedDraftComesBackFromSettings() throws Exception {
		// The clock reads 15:xx in this zone; a draft was saved at 09:00 this morning.
		long now = System.currentTimeMillis();
		int offsetHours = 15 - (int) (now / 3600000L % 24);
		TimeZone.setDefault(new SimpleTimeZone(offsetHours * 3600000, "afternoon"));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date(now));
		MessageDatabase.getInstance().insert(today + "090000", "Morning draft", mPicture.getPath(), "SINA_WEIBO");

		ActivityController<OneKeyShareActivity> c = open(mPicture);
		OneKeyShareActivity a = c.get();
		((EditText) a.findViewById(R.id.one_pic_comment)).setText("Draft by the pier");
		checkBox(a, 2).performClick(); // Renren off
		a.finish(); // what Back ends in
		assertFalse(a.isFinishing());
		PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(prompt.isShowing());
		prompt.getContentView().findViewById(R.id.btn_save).performClick();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();

		// The afternoon draft lists above the morning one.
		Cursor row = MessageDatabase.getInstance().selectAll();
		assertEquals(2, row.getCount());
		assertTrue(row.moveToFirst());
		assertEquals("Draft by the pier", row.getString(1));
		assertEquals("SINA_WEIBO,QQ_WEIBO", row.getString(3));
		row.close();

		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView box = s.findViewById(R.id.setting_message_box);
		box.getChildAt(0).findViewById(R.id.messagebox_content).performClick();
		OneKeyShareActivity again = Robolectric
				.buildActivity(OneKeyShareActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		assertEquals("Draft by the pier", ((EditText) again.findViewById(R.id.one_pic_comment)).getText().toString());
		assertTrue(checkBox(again, 0).isChecked());
		assertTrue(checkBox(again, 1).isChecked());
		assertFalse(checkBox(again, 2).isChecked());
	}

	private ActivityController<OneKeyShareActivity> open(File picture) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OneKeyShareActivity.class);
		i.putExtra("path", picture.getPath());
		i.putExtra("owner", "EffectActivity");
		ActivityController<OneKeyShareActivity> c = Robolectric.buildActivity(OneKeyShareActivity.class, i).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** The check box of source row i (Sina, QQ, Renren). */
	private static CheckBox checkBox(OneKeyShareActivity a, int i) {
		View row = ((ListView) a.findViewById(R.id.one_pic_list)).getChildAt(i);
		assertNotNull(row);
		return row.findViewById(R.id.one_key_checkbox);
	}

	/** A photo-like JPEG that doesn't compress much. */
	private static byte[] noise(int w, int h) {
		int[] px = new int[w * h];
		Random r = new Random(1);
		for (int i = 0; i < px.length; i++) {
			px[i] = 0xFF000000 | r.nextInt(0x1000000);
		}
		Bitmap bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
