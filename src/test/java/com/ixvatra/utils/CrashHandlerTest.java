package com.ixvatra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.ixvatra.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The crash log: what an uncaught exception leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void uncaughtExceptionIsLoggedCameraReleasedAndPassedOn() throws Exception {
		TestSupport.mountSdCard();
		// The logs hold the device id: they stay in the app's own folder, not on the shared card.
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		String[] old = { "crash_20111025_100000.txt", "crash_20111026_100000.txt",
				"crash_20111027_100000.txt", "crash_20111028_100000.txt" };
		for (String name : old) {
			Files.write(new File(dir, name).toPath(), "old".getBytes());
		}
		// The handler Android had before the app's start registers its own, as IxvatraPai does.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			TestSupport.setStatic(CrashHandler.class, "mRegisted", false);
			CrashHandler.getInstance().register(RuntimeEnvironment.getApplication());
			TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
			Camera camera = CameraManager.open(0); // the camera screen holds the camera

			RuntimeException crash = new IllegalStateException("boom");
			Thread t = new Thread(() -> {
				throw crash;
			});
			t.start();
			t.join();

			assertEquals(1, passedOn.size());
			assertSame(crash, passedOn.get(0));
			assertTrue(shadowOf(camera).isReleased());
			assertNull(CameraManager.getCamera());

			// The oldest log beyond three goes; the three newer ones stay beside the new one.
			assertEquals(0, TestSupport.DATA_DIR.list((d, n) -> n.startsWith("crash_")).length);
			List<String> logs = Arrays.asList(dir.list((d, n) -> n.startsWith("crash_")));
			assertEquals(4, logs.size());
			assertFalse(logs.contains(old[0]));
			assertTrue(logs.containsAll(Arrays.asList(old[1], old[2], old[3])));
			File log = CrashHandler.getInstance().getCrashLogs()[0];
			assertTrue(log.getName().matches("crash_\\d{8}_\\d{6}\\.txt"));
			String text = new String(Files.readAllBytes(log.toPath()));
			assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
			assertTrue(text, text.contains("at " + CrashHandlerTest.class.getName()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
