/*
 * Runs the app's launch step by step in a Robolectric sandbox and prints each stage. It points the
 * JVM's HTTP proxy at a StandInServer and declares one back camera and a mounted SD card. It then
 * builds SplashActivity and feeds the intent that activity starts into SnapActivity. Finally it
 * fires the preview surface's callbacks by hand, draws the window to a PNG and prints the requests
 * the server logged. The proxy properties are JVM-wide, so start sets them before run and clears
 * them in finally even when run throws.
 */
package com.ixvatra.pai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixvatra.utils.CameraManager;

import org.junit.Test;
import standin.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README: "Start the app"): the Application from the manifest,
 * the launcher activity, then the screen its intent opens, with a camera present and the preview
 * surface created as Android would. Prints the screens reached and saves target/camera-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The outside hosts (usage reports, updates) are the stand-in server, reached as a proxy.
		StandInServer server = new StandInServer(0, null);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			run(server);
		} finally {
			server.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private void run(StandInServer server) throws Exception {
		// Set before any activity is built, so both screens inflate landscape resources at 800x480
		// dp.
		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Camera id 0 only, facing back and mounted at 90 degrees, the values
		// CameraManager.setOrientation reads through getCameraInfo.
		ShadowCamera.addCameraInfo(0, info);

		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		// Takes the first service the Application started; with none it is null and the next line
		// throws.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		System.out.println("Service started: " + service.getComponent().getClassName());

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Screen: " + splash.getClass().getSimpleName() + (splash.isFinishing() ? " (finished)" : ""));
		// The intent SplashActivity started, handed on so SnapActivity receives its extras.
		Intent next = shadowOf(splash).getNextStartedActivity();

		SnapActivity snap = Robolectric.buildActivity(SnapActivity.class, next).setup().get();
		System.out.println("Screen: " + snap.getClass().getSimpleName());
		SurfaceView preview = snap.findViewById(R.id.camera_preview);
		// Robolectric does not create the surface itself; calling every registered callback and
		// then idling the main looper runs whatever the screen posts from surfaceCreated before
		// the preview is checked.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
		}
		ShadowLooper.idleMainLooper();
		System.out.println("Camera preview: " + shadowOf(CameraManager.getCamera()).isPreviewing());
		Intent guide = shadowOf(snap).getNextStartedActivity();
		if (guide != null) {
			System.out.println("Screen opened on first install: " + guide.getComponent().getShortClassName());
		}

		View root = snap.getWindow().getDecorView();
		// Sized from the decor view's layout; a width or height of 0 would make createBitmap
		// throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// Relative to the working directory; the write fails if the target folder does not exist.
		File png = new File("target/camera-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		// Gives requests sent from background threads time to reach the server before its log is
		// read; later requests are not printed.
		Thread.sleep(500);
		for (String request : server.getLog()) {
			System.out.println("Request to the stand-in server: " + request);
		}
	}
}
