package com.ixvatra.pai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvatra.TestSupport;
import com.ixvatra.image.DcimUtils;
import com.ixvatra.utils.CameraManager;
import com.ixvatra.utils.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * Taking a photo, camera controls, capture for another app, and the focus and snap states
 * of the camera screen, with Robolectric's camera as the device. The MediaStore row needs the
 * surefire argLine's -Drobolectric.installFakeMediaProvider=false: Robolectric's fake media
 * provider refuses the _data column that Android accepts from an app of targetSdkVersion 8.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] jpeg = TestSupport.jpeg(640, 480);
	private ActivityController<SnapActivity> controller;

	@Before
	public void setUp() {
		TestSupport.mountSdCard();
		TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// Not the first start: no guide, no mode popup.
		app.getSharedPreferences("config", 0).edit().putBoolean("is_first_install", false)
				.putString("override_check", IxvatraPai.mVersion).commit();
		TestSupport.setStatic(ConfigManager.class, "mIsFirstInstall", null);
	}

	@After
	public void tearDown() {
		close();
	}

	/** Opens the camera screen as Android does, surface included; a screen opened before closes. */
	private SnapActivity start(Intent intent) throws Exception {
		close();
		controller = Robolectric.buildActivity(SnapActivity.class, intent).setup();
		SnapActivity snap = controller.get();
		TestSupport.createSurface(snap.findViewById(R.id.camera_preview));
		// Robolectric's camera hands byte[0] to the JPEG callback at once; this device hands a real
		// JPEG a moment later, on the main thread.
		Field f = SnapActivity.class.getDeclaredField("mJpegCallback");
		f.setAccessible(true);
		Camera.PictureCallback own = (Camera.PictureCallback) f.get(snap);
		f.set(snap, (Camera.PictureCallback) (data, camera) -> new Handler(Looper.getMainLooper())
				.post(() -> own.onPictureTaken(jpeg, camera)));
		return snap;
	}

	private void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	private static Camera camera() {
		return CameraManager.getCamera();
	}

	private static void touch(View v, int action, float x, float y, long time) {
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger tap on the shutter: pressed, lifted; the click and the release follow. */
	private static void tapShutter(SnapActivity snap) {
		View shutter = snap.findViewById(R.id.btn_shutter);
		long t = SystemClock.uptimeMillis();
		touch(shutter, MotionEvent.ACTION_DOWN, 5, 5, t);
		touch(shutter, MotionEvent.ACTION_UP, 5, 5, t + 50);
		ShadowLooper.idleMainLooper();
	}

	private static void key(Activity a, int action, int code) {
		a.dispatchKeyEvent(new KeyEvent(action, code));
		ShadowLooper.idleMainLooper();
	}

	private static void focused(boolean ok) {
		shadowOf(camera()).invokeAutoFocusCallback(ok, camera());
		ShadowLooper.idleMainLooper();
	}

	private static int icon(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void shutterTakesPhotoIntoCameraFolderAndOpensEffects() throws Exception {
		SnapActivity snap = start(new Intent());
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(View.GONE, snap.findViewById(R.id.camera_loading).getVisibility());
		// Paused and resumed within a second of opening: the camera opens again.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertNotNull(camera());
		assertTrue(shadowOf(camera()).isPreviewing());

		tapShutter(snap);
		focused(true);
		Intent effect = shadowOf(snap).getNextStartedActivity();
		assertEquals(EffectActivity.class.getName(), effect.getComponent().getClassName());
		assertEquals(SnapActivity.MODE_CAMERA_NORMAL, effect.getIntExtra("mode", 0));
		File photo = new File(effect.getStringExtra("path"));
		assertEquals(DcimUtils.getCameraDir(), photo.getParentFile());
		assertArrayEquals(jpeg, Files.readAllBytes(photo.toPath()));
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(1, rows.size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
		assertEquals(photo.getPath(), rows.get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));

		// No SD card: the camera key takes the picture, but nothing is saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		snap = start(new Intent());
		key(snap, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS);
		key(snap, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA);
		key(snap, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS);
		focused(true);
		assertEquals(app.getString(R.string.SD_not_exist), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(snap).getNextStartedActivity());
		assertEquals(1, photo.getParentFile().list().length);
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());

		// The card is back: the preview runs again, so the same screen takes the next picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tapShutter(snap);
		focused(true);
		assertNotNull(shadowOf(snap).getNextStartedActivity());
	}

	@Test
	public void snapWhileFocusingWaitsForTheFocusCallback() throws Exception {
		// Double tap on the preview: focus starts, the picture waits for focus, even a failed one.
		SnapActivity snap = start(new Intent());
		View preview = snap.findViewById(R.id.camera_preview);
		long t = SystemClock.uptimeMillis();
		touch(preview, MotionEvent.ACTION_DOWN, 100, 100, t);
		touch(preview, MotionEvent.ACTION_UP, 100, 100, t + 50);
		touch(preview, MotionEvent.ACTION_DOWN, 100, 100, t + 150);
		touch(preview, MotionEvent.ACTION_UP, 100, 100, t + 200);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		assertNull(shadowOf(snap).getNextStartedActivity());
		focused(false);
		assertNotNull(shadowOf(snap).getNextStartedActivity());

		// Camera key with no focus started: nothing. Focus done first: the camera key snaps at once.
		snap = start(new Intent());
		key(snap, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA);
		assertNull(shadowOf(snap).getNextStartedActivity());
		key(snap, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS);
		focused(true);
		assertNull(shadowOf(snap).getNextStartedActivity());
		key(snap, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA);
		assertNotNull(shadowOf(snap).getNextStartedActivity());
	}

	@Test
	public void flashAndSoundAreSavedAndRestoredSwitchAndAlbumWork() throws Exception {
		SnapActivity snap = start(new Intent());
		View light = snap.findViewById(R.id.btn_light);
		View voice = snap.findViewById(R.id.btn_voice);
		assertEquals(View.VISIBLE, light.getVisibility());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertEquals(View.GONE, snap.findViewById(R.id.btn_switch).getVisibility());

		light.performClick();
		voice.performClick();
		Camera.Parameters params = camera().getParameters();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
		assertEquals(R.drawable.camera_btn_light_open_selector, icon(light));
		assertEquals(R.drawable.camera_btn_voice_open_selector, icon(voice));

		// Closing the camera saves both; the next open restores them on a camera that forgot.
		close();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		TestSupport.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		snap = start(new Intent());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());
		assertEquals(R.drawable.camera_btn_light_open_selector, icon(snap.findViewById(R.id.btn_light)));
		assertEquals(R.drawable.camera_btn_voice_open_selector, icon(snap.findViewById(R.id.btn_voice)));

		// Two cameras: the switch button shows and opens the other one.
		View switchButton = snap.findViewById(R.id.btn_switch);
		assertEquals(View.VISIBLE, switchButton.getVisibility());
		switchButton.performClick();
		assertEquals(1, CameraManager.getId());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());

		// The album: a picked picture opens the effects screen on it.
		snap.findViewById(R.id.btn_open_system_album).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(snap).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		File picked = new File(TestSupport.DATA_DIR, "picked.jpg");
		Files.write(picked.toPath(), jpeg);
		shadowOf(snap).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent effect = shadowOf(snap).getNextStartedActivity();
		assertEquals(EffectActivity.class.getName(), effect.getComponent().getClassName());
		assertEquals(picked.getPath(), effect.getStringExtra("path"));
		assertEquals(SnapActivity.MODE_CAMERA_NORMAL, effect.getIntExtra("mode", 0));
	}

	@Test
	public void zoomMovesWithinTheBarOnZoomCameraAndIsHiddenOtherwise() throws Exception {
		SnapActivity snap = start(new Intent());
		int[] zoomViews = { R.id.focus_seek_bar_bg, R.id.add_focus, R.id.reduce_focus };
		for (int id : zoomViews) {
			assertEquals(View.INVISIBLE, snap.findViewById(id).getVisibility());
		}

		Camera.Parameters params = camera().getParameters();
		params.set("zoom-supported", "true");
		params.set("max-zoom", "24");
		snap = start(new Intent());
		for (int id : zoomViews) {
			assertEquals(View.VISIBLE, snap.findViewById(id).getVisibility());
		}
		snap.findViewById(R.id.add_focus).performClick();
		assertEquals(2, camera().getParameters().getZoom());
		key(snap, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, camera().getParameters().getZoom());
		key(snap, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		snap.findViewById(R.id.reduce_focus).performClick();
		snap.findViewById(R.id.reduce_focus).performClick();
		assertEquals(0, camera().getParameters().getZoom());

		// The bar: a drag to its top is the full zoom; + does not go beyond it.
		View bar = snap.findViewById(R.id.focus_seek_bar);
		long t = SystemClock.uptimeMillis();
		touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2, t);
		touch(bar, MotionEvent.ACTION_UP, 5, 0, t + 100);
		assertEquals(24, camera().getParameters().getZoom());
		snap.findViewById(R.id.add_focus).performClick();
		assertEquals(24, camera().getParameters().getZoom());

		// A fling to the right zooms out one step, to the left back in.
		View preview = snap.findViewById(R.id.camera_preview);
		fling(preview, 10, 300);
		assertEquals(22, camera().getParameters().getZoom());
		fling(preview, 300, 10);
		assertEquals(24, camera().getParameters().getZoom());
	}

	private static void fling(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, fromX, 100, t);
		touch(v, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, t + 10);
		touch(v, MotionEvent.ACTION_UP, toX, 100, t + 20);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void captureForAnotherAppReturnsThePictureOnFinish() throws Exception {
		// A caller that gives EXTRA_OUTPUT gets the picture copied there.
		File output = new File(TestSupport.DATA_DIR, "caller.jpg");
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		SnapActivity snap = start(capture);
		assertEquals(View.INVISIBLE, snap.findViewById(R.id.btn_set).getVisibility());
		finishOnEffects(snap);
		assertEquals(Activity.RESULT_OK, shadowOf(snap).getResultCode());
		assertArrayEquals(jpeg, Files.readAllBytes(output.toPath()));

		// A caller without it gets the picture inline as "data".
		snap = start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		finishOnEffects(snap);
		assertEquals(Activity.RESULT_OK, shadowOf(snap).getResultCode());
		Bitmap data = shadowOf(snap).getResultIntent().getParcelableExtra("data");
		assertTrue(data.getWidth() > data.getHeight() && data.getWidth() * data.getHeight() <= 51200);
	}

	/** Takes the photo, then presses Finish on the effects screen it opens, and hands back its result. */
	private static void finishOnEffects(SnapActivity snap) {
		tapShutter(snap);
		focused(true);
		ShadowActivity.IntentForResult effect = shadowOf(snap).getNextStartedActivityForResult();
		assertEquals(EffectActivity.class.getName(), effect.intent.getComponent().getClassName());
		assertEquals(SnapActivity.MODE_CAMERA_PROXY, effect.intent.getIntExtra("mode", 0));
		EffectActivity effects = Robolectric.buildActivity(EffectActivity.class, effect.intent).setup().get();
		TextView finish = effects.findViewById(R.id.effect_btn_right);
		assertEquals(effects.getString(R.string.btn_finish), finish.getText().toString());
		finish.performClick();
		assertTrue(effects.isFinishing());
		assertFalse(snap.isFinishing());
		shadowOf(snap).receiveResult(effect.intent, shadowOf(effects).getResultCode(), shadowOf(effects).getResultIntent());
		assertTrue(snap.isFinishing());
	}
}
