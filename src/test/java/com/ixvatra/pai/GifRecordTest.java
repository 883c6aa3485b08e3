package com.ixvatra.pai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.ixvatra.TestSupport;
import com.ixvatra.image.ImageList;
import com.ixvatra.utils.CameraManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.VarCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/** Recording a GIF from camera preview frames. */
@RunWith(RobolectricTestRunner.class)
public class GifRecordTest {

	@Before
	public void setUp() {
		TestSupport.mountSdCard();
		TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	@Test
	public void twentyPreviewFramesBecomeGifFramesOnTheEffectsScreen() throws Exception {
		ConfigManager.setGifRecordSize(120, 120);
		ConfigManager.setGifRecordTime(1000); // 20 frames, one asked every 50 ms
		SnapActivity snap = Robolectric.buildActivity(SnapActivity.class).setup().get();
		TestSupport.createSurface(snap.findViewById(R.id.camera_preview));

		// The mode popup: GIF.
		snap.findViewById(R.id.btn_set).performClick();
		TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 2000);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.mode_gif).performClick();
		TestSupport.waitFor(() -> false, 50);
		assertEquals(View.VISIBLE, snap.findViewById(R.id.counter).getVisibility());
		assertEquals(20, counter(snap));

		// The shutter starts recording; the camera answers each one-shot request with a frame.
		snap.findViewById(R.id.btn_shutter).performClick();
		Camera camera = CameraManager.getCamera();
		Camera.Size preview = camera.getParameters().getPreviewSize();
		byte[] frame = nv21(preview.width, preview.height);
		for (int i = 0; i < 20; i++) {
			deliverOneShotFrame(camera, frame);
			assertEquals(19 - i, counter(snap));
		}
		Intent[] started = new Intent[1];
		TestSupport.waitFor(() -> (started[0] = nextStarted(snap, EffectActivity.class)) != null, 10000);

		Intent next = started[0];
		assertNotNull(next);
		assertEquals(SnapActivity.MODE_GIF, next.getIntExtra("mode", 0));
		String key = next.getStringExtra("imagelist");
		ImageList list = (ImageList) VarCache.getInstance().get(key);
		assertEquals(20, list.size());
		for (int i = 0; i < list.size(); i++) {
			Bitmap bmp = BitmapFactory.decodeFile(list.getPath(i));
			assertEquals(120, bmp.getWidth());
			assertEquals(120, bmp.getHeight());
			// Left (red) half of the landscape frame is turned to the top, right (blue) to the bottom.
			assertRed(bmp.getPixel(60, 20));
			assertBlue(bmp.getPixel(60, 100));
		}

		// The effects screen in GIF mode shows the frames, with Retake and Next.
		EffectActivity effect = Robolectric.buildActivity(EffectActivity.class, next).setup().get();
		TestSupport.waitFor(() -> false, 100);
		assertEquals(View.VISIBLE, effect.findViewById(R.id.retake_gif).getVisibility());
		assertEquals(View.VISIBLE, effect.findViewById(R.id.effect_btn_gif_next).getVisibility());
		ImageView shown = effect.findViewById(R.id.image_view);
		assertTrue(shown.getDrawable() instanceof BitmapDrawable);
		Bitmap bmp = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertRed(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 6));
	}

	/**
	 * The frame counter the two digit views show (read from the activity: Robolectric's
	 * ViewAnimator shadow does not track which TextSwitcher child is shown).
	 */
	private static int counter(SnapActivity snap) throws Exception {
		Field f = SnapActivity.class.getDeclaredField("mGifFrameCounter");
		f.setAccessible(true);
		return f.getInt(snap);
	}

	private static Intent nextStarted(SnapActivity snap, Class<?> cls) {
		Intent i;
		while ((i = shadowOf(snap).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Waits for the app's one-shot request, delivers one frame and, as the camera does, drops the request. */
	private static void deliverOneShotFrame(Camera camera, byte[] frame) throws Exception {
		ShadowCamera shadow = shadowOf(camera);
		Field cb = ShadowCamera.class.getDeclaredField("previewCallback");
		cb.setAccessible(true);
		TestSupport.waitFor(() -> {
			try {
				return cb.get(shadow) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, 2000);
		assertNotNull("the app asked for a frame", cb.get(shadow));
		shadow.invokePreviewCallback(frame);
		cb.set(shadow, null);
	}

	/** An NV21 preview frame: left half red, right half blue. */
	private static byte[] nv21(int w, int h) {
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				yuv[y * w + x] = (byte) (x < w / 2 ? 81 : 41);
			}
		}
		for (int i = w * h; i < yuv.length; i += 2) {
			boolean left = (i - w * h) % w < w / 2;
			yuv[i] = (byte) (left ? 240 : 110); // V
			yuv[i + 1] = (byte) (left ? 90 : 240); // U
		}
		return yuv;
	}

	private static void assertRed(int c) {
		assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.blue(c) < 80);
	}

	private static void assertBlue(int c) {
		assertTrue(Integer.toHexString(c), Color.blue(c) > 200 && Color.red(c) < 80);
	}
}
