package com.ixvatra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

/**
 * What the tests play of Android and the outside world: the SD card, the camera device, the
 * preview surface, a camera's JPEG, the outside hosts (the stand-in server reached as a proxy).
 */
public final class TestSupport {

	public static final File DATA_DIR = new File("/sdcard/keniupai");

	private TestSupport() {
	}

	/** An SD card is present; the app's data folder starts empty. */
	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		deleteTree(DATA_DIR);
		new File(DATA_DIR, "cache").mkdirs();
	}

	public static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	/** A camera the device has: id, facing, mounting orientation. */
	public static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The window system creates the preview surface, as Android does once the screen shows. */
	public static void createSurface(SurfaceView view) {
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(view.getHolder());
		}
		ShadowLooper.idleMainLooper();
	}

	/** A camera's JPEG: four coloured quarters with a white diagonal, so every effect shows. */
	public static byte[] jpeg(int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Paint p = new Paint();
		int[] colors = { Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 60, 200), Color.rgb(220, 200, 60) };
		for (int i = 0; i < 4; i++) {
			p.setColor(colors[i]);
			c.drawRect((i % 2) * width / 2, (i / 2) * height / 2, (i % 2 + 1) * width / 2, (i / 2 + 1) * height / 2, p);
		}
		p.setColor(Color.WHITE);
		p.setStrokeWidth(Math.max(2, width / 40));
		c.drawLine(0, 0, width, height, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Starts the stand-in server and routes the JVM's HTTP through it; stop with stopServer. */
	public static StandInServer startServer(File filesDir) {
		StandInServer server = new StandInServer(0, filesDir);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public static void stopServer(StandInServer server) {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Sets a static field of the app, as a new process would find it (the app's statics outlive
	 * one test inside the shared Robolectric sandbox).
	 */
	public static void setStatic(Class<?> cls, String name, Object value) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper and background work until nothing is left or the time runs out. */
	public static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}
}
