/*
 * Robolectric tests of the camera screen's update flow and its open report, run against a
 * StandInServer that answers from files written under a directory in the test data area. setUp
 * writes the package file and starts the server; each test then writes the update list with
 * serveList before querying, so one test can change the list between queries. Results are read
 * from the server's request log, the latest dialog or toast, and the activity's started-activity
 * queue, with polling because answers arrive from background work. The cached first-open flag is
 * cleared so the open-report state is read afresh each test.
 */
package com.ixvatra.pai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatra.TestSupport;
import com.ixvatra.dialog.UpdateDialog;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.FileUtils;
import com.ixvatra.utils.Utils;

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
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Update (menu query, list, download with progress, MD5 check, install; the daily
 * check on Wi-Fi) and the open report, from the camera screen; the update host and the report
 * host are the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Files written under this directory, such as the package and keniupai_update.xml, are what
	 * the server answers with.
	 */
	private final File mServed = new File(TestSupport.DATA_DIR, "served");
	private StandInServer mServer;
	/**
	 * Bytes of the served package; the download is compared against them, and their length fills
	 * the list's size field.
	 */
	private byte[] mApk;

	@Before
	public void setUp() throws Exception {
		TestSupport.mountSdCard();
		TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		TestSupport.setStatic(ConfigManager.class, "mIsFirstOpen", null);
		// Files.write does not create parent directories, so the subdirectory is made first.
		new File(mServed, "keniupai").mkdirs();
		mApk = TestSupport.jpeg(200, 150); // any bytes stand for the package
		Files.write(new File(mServed, "keniupai/pai_1.7.apk").toPath(), mApk);
		// Started only after the package exists, so the first request can find it.
		mServer = TestSupport.startServer(mServed);
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(mServer);
	}

	/** The update list the host serves: one main-program file of the given version and MD5. */
	private void serveList(String ver, String md5) throws Exception {
		// Built by plain concatenation, so ver and md5 must need no XML escaping; desc holds a
		// backslash followed by n, which the first test expects the dialog to show as a real line
		// break.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><file>"
				+ "<type>1</type><ver>" + ver + "</ver><name>pai_1.7.apk</name>"
				+ "<url>http://dl.vendor.example/keniupai/pai_1.7.apk</url>"
				+ "<size>" + mApk.length + "</size><md5>" + md5 + "</md5><desc>Faster\\nSmaller</desc>"
				+ "</file></update>";
		// Overwrites any earlier list, so the next query sees only this one.
		Files.write(new File(mServed, "keniupai_update.xml").toPath(), xml.getBytes("UTF-8"));
	}

	/**
	 * Hex MD5 of the served file, so a list built with it matches what is downloaded.
	 */
	private String apkMd5() {
		return Utils.toHexString(FileUtils.calcFileMD5(new File(mServed, "keniupai/pai_1.7.apk")));
	}

	/**
	 * After setup and the preview surface, the started-activity queue is drained so later
	 * getNextStartedActivity checks see only what the test itself causes.
	 */
	private ActivityController<SnapActivity> startSnap() {
		ActivityController<SnapActivity> c = Robolectric.buildActivity(SnapActivity.class).setup();
		TestSupport.createSurface(c.get().findViewById(R.id.camera_preview));
		while (shadowOf(mApp).getNextStartedActivity() != null) {
		}
		return c;
	}

	/**
	 * Counts exact list requests in the log; the daily-check test relies on this count growing
	 * from 1 to 2.
	 */
	private long listRequests() {
		return mServer.getLog().stream().filter(s -> s.equals("GET " + ConfigManager.getUpdateXmlUrl())).count();
	}

	/**
	 * Waits only for an UpdateDialog; when the list offers nothing a toast appears instead, which
	 * the toastAfter cases read.
	 */
	private UpdateDialog queryFromMenu(SnapActivity snap) throws InterruptedException {
		shadowOf(snap).clickMenuItem(R.id.menu_update);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, 5000);
		return (UpdateDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Resetting first keeps an earlier toast from being taken as this action's; returns null if
	 * none appears within ten seconds.
	 */
	private String toastAfter(Runnable action) throws InterruptedException {
		ShadowToast.reset();
		action.run();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void menuUpdateDownloadsChecksAndInstalls() throws Exception {
		SnapActivity snap = startSnap().get();
		serveList("1.7.0.2100", apkMd5());
		UpdateDialog dlg = queryFromMenu(snap);
		assertTrue(dlg.isShowing());
		// Expected layout: version, formatted size in brackets, then each description line ending
		// in a newline.
		assertEquals("主程序 1.7.0.2100（" + Utils.formatSize(mApk.length) + "）\nFaster\nSmaller\n",
				((TextView) dlg.findViewById(R.id.info)).getText().toString());

		// The test waits for the dialog to close after confirming, then expects the install
		// intent.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !dlg.isShowing(), 10000);
		Intent install = shadowOf(snap).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent names the package by its list name on the SD card, and the downloaded
		// bytes must equal the served ones exactly.
		assertEquals("file:///sdcard/keniupai/pai_1.7.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(mApk, Files.readAllBytes(new File(TestSupport.DATA_DIR, "pai_1.7.apk").toPath()));
		ProgressBar progress = dlg.findViewById(R.id.progressbar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(99, progress.getProgress());

		// A package whose MD5 is not the listed one is not installed.
		new File(TestSupport.DATA_DIR, "pai_1.7.apk").delete();
		// The earlier download is deleted so this query must fetch again; listing a checksum
		// unlike apkMd5 then yields the update-failed toast and no install intent.
		serveList("1.7.0.2100", "0123456789ABCDEF0123456789ABCDEF");
		UpdateDialog bad = queryFromMenu(snap);
		assertEquals(mApp.getString(R.string.msg_update_failed),
				toastAfter(() -> bad.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		assertNull(shadowOf(snap).getNextStartedActivity());

		// The list names no newer version.
		serveList(IxvatraPai.mVersion, apkMd5());
		// Listing the running version itself counts as nothing new, while 1.7.0.2100 above was
		// offered.
		assertEquals(mApp.getString(R.string.msg_update_no_new_version),
				toastAfter(() -> shadowOf(snap).clickMenuItem(R.id.menu_update)));

		// An entry without its type is left out, like any incomplete entry.
		serveList("1.7.0.2100", apkMd5());
		File list = new File(mServed, "keniupai_update.xml");
		// Removes the type element from the list just written, leaving a newer entry that is
		// otherwise complete; the query still reports no new version.
		Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath()), "UTF-8").replace("<type>1</type>", "").getBytes("UTF-8"));
		assertEquals(mApp.getString(R.string.msg_update_no_new_version),
				toastAfter(() -> shadowOf(snap).clickMenuItem(R.id.menu_update)));
	}

	@Test
	public void dailyCheckOnWifiRunsOncePerDay() throws Exception {
		serveList("1.7.0.2100", apkMd5());
		// Wi-Fi is reported connected before the screen starts, and the update dialog then opens
		// with no menu click.
		shadowOf(mApp.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<SnapActivity> snap = startSnap();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, 5000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, listRequests());
		((UpdateDialog) ShadowDialog.getLatestDialog()).xDismiss();

		// Back on the camera screen the same day: no second check; a day later: one more.
		snap.pause().resume();
		// A fixed pause, not polling, because the check is that nothing happens in that time.
		Thread.sleep(300);
		assertEquals(1, listRequests());
		// Moving the saved check time back 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, makes the
		// next resume query again.
		ConfigManager.setCheckUpdateTime(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
		snap.pause().resume();
		TestSupport.waitFor(() -> listRequests() == 2, 5000);
		assertEquals(2, listRequests());
	}

	@Test
	public void firstOpenOfADaySendsOpenReport() throws Exception {
		startSnap();
		// The first start sends one open report without any user action.
		TestSupport.waitFor(() -> openReports().size() == 1, 5000);
		String report = openReports().get(0);
		assertTrue(report, report.startsWith("GET http://stat.report.example/androidstat.html?imei="));
		assertTrue(report, report.contains("&ver=1.6.0.2001&") && report.contains("&param=camera"));

		// The app starts again the same day: no second open report.
		TestSupport.setStatic(ConfigManager.class, "mIsFirstOpen", null);
		// Only the cache is cleared, so the second start reads the saved state, which must then
		// hold back a second report the same day.
		startSnap();
		Thread.sleep(300);
		assertEquals(1, openReports().size());
	}

	private List<String> openReports() {
		// Matches any logged request containing action=open, whatever its host.
		return mServer.getLog().stream().filter(s -> s.contains("action=open")).collect(Collectors.toList());
	}
}
