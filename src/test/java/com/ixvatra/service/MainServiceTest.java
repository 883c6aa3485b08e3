package com.ixvatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.ixvatra.TestSupport;
import com.ixvatra.pai.SnapActivity;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KeyGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

/**
 * Shake-to-start: MainService watches the accelerometer and opens the camera screen
 * over a launcher. Android's part (sensor samples, screen, calls, the task on top, the keyguard)
 * is played with Robolectric's shadows; samples are 150 ms apart, as the service counts time.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private SensorManager mSensors;
	private Sensor mAccelerometer;

	private void sample(float sum) {
		shadowOf(mSensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(new float[] { sum, 0, 0 }).build());
	}

	/** Calm, moved by change, calm: two samples whose speed is change / 150 ms * 10000. */
	private void shake(float change) throws InterruptedException {
		sample(0);
		Thread.sleep(150);
		sample(change);
		Thread.sleep(150);
		sample(0);
		Thread.sleep(150);
	}

	private void onTop(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private Intent started() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	@Test
	public void shakeOpensCameraOverLauncher() throws Exception {
		TestSupport.mountSdCard();
		// As the last run left it: shake-to-start on, level 0 (the strongest shake, 1900) saved.
		ConfigManager.setRockStartup(true);
		ConfigManager.setRockStartupThreshold(0);
		TestSupport.setStatic(ConfigManager.class, "mRockStartupThreshold", null);
		TestSupport.setStatic(KeyGuard.class, "mInstance", null);
		mSensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(mSensors).addSensor(mAccelerometer);
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		MainService service = Robolectric.buildService(MainService.class).create().get();
		assertTrue(shadowOf(mSensors).hasListener(service));
		onTop("com.android.launcher");

		// 28 / 150 ms = 1866: over the default level's 1400, under the saved level's 1900.
		shake(28);
		assertNull(started());
		shake(60);
		Intent snap = started();
		assertEquals(SnapActivity.class.getName(), snap.getComponent().getClassName());
		assertTrue((snap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Not over the app's own screens, a phone package, a screen that is off, or a call.
		onTop("com.ixvatra.pai");
		shake(60);
		onTop("com.android.phone");
		shake(60);
		onTop("com.android.launcher");
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		shake(60);
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shake(60);
		assertNull(started());
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);

		// A locked screen: only with the lock-screen setting, and the keyguard is then let go.
		KeyguardManager km = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(km).setinRestrictedInputMode(true);
		shake(60);
		assertNull(started());
		ConfigManager.setRockStartupUnlockKeyGuard(true);
		shake(60);
		assertEquals(SnapActivity.class.getName(), started().getComponent().getClassName());
		assertFalse(shadowOf(km.newKeyguardLock("check")).isEnabled());
	}
}
