/*
 * Opens EffectActivity over a 300x200 four-colour JPEG or twelve GIF frames, then drives it as a
 * user would: tapping effect and frame buttons, swiping, saving, picking from the album and
 * finishing. Each result is checked by reading pixels of the ImageView's bitmap. The work runs off
 * the main thread, so every action is followed by TestSupport.waitFor until the view holds a
 * different Bitmap object. Colours are compared with tolerances because JPEG compression shifts
 * them. setUp remounts the SD card, which empties the data folder, so each test sees only the
 * files it writes itself.
 */
package com.ixvatra.pai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixvatra.TestSupport;
import com.ixvatra.image.DcimUtils;
import com.ixvatra.image.ImageList;
import com.ixvatra.utils.VarCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Effects and frames on a photo and on GIF frames (EffectActivity). */
@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest {

	// Sample points of TestSupport.jpeg(300, 200), away from the white diagonal and the quarter edges.
	private static final int[] RED = { 37, 75 }, GREEN = { 225, 50 }, BLUE = { 75, 150 }, YELLOW = { 262, 125 };
	/**
	 * Expected colour of frame 107's border near the left edge, used both over the negative and
	 * over the grey.
	 */
	private static final int[] FRAME_107_BORDER = { 128, 0, 0 };

	private File photo;

	@Before
	public void setUp() throws Exception {
		// Recreates DATA_DIR and its cache folder, so writeFile has a directory to write into and
		// no file from an earlier test survives.
		TestSupport.mountSdCard();
		// At 300x200 the sample points above land in red top-left, green top-right, blue
		// bottom-left and yellow bottom-right, clear of the diagonal y = 2x/3.
		photo = writeFile("photo.jpg", TestSupport.jpeg(300, 200));
	}

	@Test
	public void eachOfTheFifteenEffectsGivesItsOwnPicture() throws Exception {
		// Index 0 of shown is the original and index i is effect_i, because each pick waits for
		// its own new bitmap before the next tap.
		EffectActivity a = open(photo);
		List<Bitmap> shown = new ArrayList<>();
		shown.add(shown(a));
		for (int i = 1; i <= 15; i++) {
			shown.add(pick(a, effectId(i)));
		}
		Bitmap o = shown.get(0);
		int[] p;
		p = rgb(shown.get(1), RED); // grey
		assertTrue(near(p[0], p[1], 3) && near(p[1], p[2], 3));
		p = rgb(shown.get(2), BLUE); // sepia: warm browns, red over green over blue
		assertTrue(p[0] > p[1] && p[1] > p[2]);
		// Negative: each channel at RED becomes 255 minus the original's, within 8.
		assertRgb(shown.get(3), RED, 255 - rgb(o, RED)[0], 255 - rgb(o, RED)[1], 255 - rgb(o, RED)[2], 8); // negative
		// The original blue quarter sums about 40+60+200 = 300, so the brighter effect must reach
		// more than 420.
		assertTrue(sum(rgb(shown.get(4), BLUE)) > sum(rgb(o, BLUE)) + 120); // brighter
		p = rgb(shown.get(5), RED); // stronger contrast
		assertTrue(p[0] > rgb(o, RED)[0] + 20 && p[1] < rgb(o, RED)[1] - 20);
		p = rgb(shown.get(6), GREEN); // warm
		assertTrue(p[0] > rgb(o, GREEN)[0] + 25 && p[2] < rgb(o, GREEN)[2] - 20);
		p = rgb(shown.get(7), GREEN); // cool
		assertTrue(p[0] < rgb(o, GREEN)[0] - 20 && p[2] > rgb(o, GREEN)[2] + 25);
		// (298,1) is the top-right corner; the vignette must cut its channel sum below half.
		assertTrue(sum(rgb(shown.get(8), new int[] { 298, 1 })) < sum(rgb(o, new int[] { 298, 1 })) / 2); // LOMO corner
		p = rgb(shown.get(9), YELLOW); // sketch: flat parts white, edges dark
		// darkest scans only the red channel of every pixel; the quarter edges and the diagonal
		// must give some red under 80.
		assertTrue(p[0] > 235 && p[1] > 235 && p[2] > 235 && darkest(shown.get(9)) < 80);
		assertRgb(shown.get(10), YELLOW, 128, 128, 128, 8); // emboss: flat parts mid grey
		// (37,98) lies two pixels above the red/blue edge at y = 100, so blurring must raise its
		// blue by more than 25.
		p = rgb(shown.get(11), new int[] { 37, 98 }); // blur: blue below the edge bleeds into red
		assertTrue(p[2] > rgb(o, new int[] { 37, 98 })[2] + 25);
		// (37,99) is the last red row before the edge; sharpening must push its red up by more
		// than 15.
		p = rgb(shown.get(12), new int[] { 37, 99 }); // sharpen: the edge is pushed apart
		assertTrue(p[0] > rgb(o, new int[] { 37, 99 })[0] + 15);
		// (24,23) sits in red, 7 pixels below the diagonal at y = 16, while (28,17) lies about on
		// the white line.
		p = rgb(shown.get(13), new int[] { 24, 23 }); // mosaic: red and the white line in one block, one colour
		assertRgb(shown.get(13), new int[] { 28, 17 }, p[0], p[1], p[2], 20);
		assertTrue(sum(rgb(o, new int[] { 28, 17 })) > sum(rgb(o, new int[] { 24, 23 })) + 200);
		for (int c : rgb(shown.get(14), BLUE)) { // posterize: four levels
			// Posterize levels 0, 85, 170 and 255, each allowed to drift by 4.
			assertTrue(c <= 4 || near(c, 85, 4) || near(c, 170, 4) || c >= 251);
		}
		p = rgb(shown.get(15), GREEN); // black and white
		// Black and white: red near 0 or 255 and all three channels equal within 3.
		assertTrue((p[0] > 245 || p[0] < 10) && near(p[0], p[1], 3) && near(p[1], p[2], 3));
		// No two of the sixteen pictures look alike.
		for (int i = 0; i < shown.size(); i++) {
			for (int j = i + 1; j < shown.size(); j++) {
				// 16 pictures give 120 pairs; each pair must differ in more than 600 of the 60000
				// pixels.
				assertTrue(i + " vs " + j, differingPixels(shown.get(i), shown.get(j)) > 300 * 200 / 100);
			}
		}
	}

	@Test
	public void effectsFramesSwipesSaveAlbumAndFinish() throws Exception {
		EffectActivity a = open(photo);
		Bitmap grey = pick(a, R.id.effect_1);
		assertTrue(isGrey(rgb(grey, RED)));

		// Swipes move inside the group: 1 -> 2, and back from 0 to 15.
		swipe(a, -1);
		assertSelected(a, R.id.effect_2);
		swipe(a, +1);
		swipe(a, +1);
		assertSelected(a, R.id.effect_original);
		swipe(a, +1);
		assertSelected(a, R.id.effect_15);

		// A frame: its border around the picture.
		a.findViewById(R.id.effect_btn_frame).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.effect_btn_frame_layout).getVisibility());
		Bitmap framed = pick(a, R.id.effect_101);
		// (5,100) on the left edge and (150,5) on the top edge both fall inside frame 101's
		// border.
		assertRgb(framed, new int[] { 5, 100 }, 198, 40, 40, 12);
		assertRgb(framed, new int[] { 150, 5 }, 198, 40, 40, 12);
		// Frames wrap the same way: right from effect_101 reaches effect_111, and left returns.
		swipe(a, +1);
		assertSelected(a, R.id.effect_111);
		swipe(a, -1);
		assertSelected(a, R.id.effect_101);
		// Copied before saving, so the saved file is compared with exactly what was shown.
		Bitmap shown = shown(a);

		// Save: the shown output goes to the camera folder with a MediaStore row; again: already saved.
		ShadowContentResolver resolver = shadowOf(a.getContentResolver());
		// Rows already recorded, so the checks below count only rows this save adds.
		int rows = resolver.getInsertStatements().size();
		a.findViewById(R.id.effect_btn_left).performClick();
		assertEquals(a.getString(R.string.msg_save_file_successed), ShadowToast.getTextOfLatestToast());
		assertEquals(rows + 1, resolver.getInsertStatements().size());
		ShadowContentResolver.InsertStatement row = resolver.getInsertStatements().get(rows);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
		File saved = new File(row.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals(DcimUtils.getCameraDir(), saved.getParentFile());
		// No pixel of the decoded file differs by more than 24 in any channel from the shown
		// picture.
		assertEquals(0, differingPixels(shown, BitmapFactory.decodeFile(saved.getPath())));
		// Saving again, and even after switching back to the original, gives the already-saved
		// toast and adds no row.
		a.findViewById(R.id.effect_btn_left).performClick();
		assertEquals(a.getString(R.string.msg_already_saved_file), ShadowToast.getTextOfLatestToast());
		pick(a, R.id.effect_original);
		a.findViewById(R.id.effect_btn_left).performClick();
		assertEquals(a.getString(R.string.msg_already_saved_file), ShadowToast.getTextOfLatestToast());
		assertEquals(rows + 1, resolver.getInsertStatements().size());

		// The album button: a picked picture replaces the one shown.
		a.findViewById(R.id.effect_system_album).performClick();
		// Nothing answers ACTION_GET_CONTENT under Robolectric, so the test delivers the picked
		// file itself through receiveResult.
		Intent pickIntent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.getAction());
		assertEquals("image/*", pickIntent.getType());
		File other = writeFile("other.jpg", solidJpeg(240, 160, Color.rgb(30, 200, 30)));
		Bitmap before = bitmapOf(a);
		shadowOf(a).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
		TestSupport.waitFor(() -> bitmapOf(a) != null && bitmapOf(a) != before, 5000);
		// A corner point and the centre both show the solid green, so the new picture fills the
		// whole view.
		assertRgb(shown(a), new int[] { 20, 20 }, 30, 200, 30, 8);
		assertRgb(shown(a), new int[] { 150, 100 }, 30, 200, 30, 8);

		// Finish: the share screen with the shown output.
		pick(a, R.id.effect_3);
		a.findViewById(R.id.effect_btn_right).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(OneKeyShareActivity.class.getName(), share.getComponent().getClassName());
		// The negative of green (30,200,30) is (255-30, 255-200, 255-30) = (225,55,225), read back
		// from the file the share intent names in its path extra.
		assertRgb(BitmapFactory.decodeFile(share.getStringExtra("path")), new int[] { 120, 80 }, 225, 55, 225, 8);

		// A picked picture that can't be read shows nothing, not the picture before it.
		a.findViewById(R.id.effect_system_album).performClick();
		// A path under DATA_DIR that was never written; the view must end up with no drawable at
		// all.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(TestSupport.DATA_DIR, "gone.jpg"))));
		TestSupport.waitFor(() -> bitmapOf(a) == null, 5000);
		assertNull(bitmapOf(a));
	}

	/** EffectActivity.onEffect: an effect and a frame from the other group stack; within a group they replace. */
	@Test
	public void anEffectAndAFrameStack() throws Exception {
		EffectActivity a = open(photo);
		Bitmap o = shown(a);
		pick(a, R.id.effect_3);
		a.findViewById(R.id.effect_btn_frame).performClick();
		Bitmap both = pick(a, R.id.effect_107);
		// (3,100) lies in frame 107's border while RED still shows the negative beneath it.
		assertRgb(both, new int[] { 3, 100 }, FRAME_107_BORDER[0], FRAME_107_BORDER[1], FRAME_107_BORDER[2], 12);
		assertRgb(both, RED, 255 - rgb(o, RED)[0], 255 - rgb(o, RED)[1], 255 - rgb(o, RED)[2], 8);

		// Another frame replaces the first, still over the negative.
		Bitmap other = pick(a, R.id.effect_102);
		// Frame 102's border colour at the same point, with the negative kept underneath.
		assertRgb(other, new int[] { 3, 100 }, 21, 101, 192, 12);
		assertRgb(other, RED, 255 - rgb(o, RED)[0], 255 - rgb(o, RED)[1], 255 - rgb(o, RED)[2], 8);

		// Back to the effects: grey alone, then a frame over the grey.
		a.findViewById(R.id.effect_btn_selected).performClick();
		Bitmap grey = pick(a, R.id.effect_1);
		assertTrue(isGrey(rgb(grey, new int[] { 3, 100 })));
		a.findViewById(R.id.effect_btn_frame).performClick();
		Bitmap greyFramed = pick(a, R.id.effect_107);
		assertRgb(greyFramed, new int[] { 3, 100 }, FRAME_107_BORDER[0], FRAME_107_BORDER[1], FRAME_107_BORDER[2], 12);
		assertTrue(isGrey(rgb(greyFramed, RED)));

		// The original drops every layer.
		a.findViewById(R.id.effect_btn_selected).performClick();
		// The original matches the first copy within the 24 tolerance at every pixel.
		assertEquals(0, differingPixels(o, pick(a, R.id.effect_original)));
	}

	@Test
	public void gifModeNextAppliesEffectAndFrameToAllFramesRetakeGoesBack() throws Exception {
		// Twelve GIF frames, each a grey a little lighter than the one before.
		ImageList frames = new ImageList();
		for (int i = 0; i < 12; i++) {
			// Greys from 20 for frame 0 up to 20 + 15*11 = 185 for frame 11.
			int g = 20 + 15 * i;
			frames.add(writeFile("gif" + i + ".jpg", solidJpeg(120, 120, Color.rgb(g, g, g))), 100);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class)
				.putExtra("mode", SnapActivity.MODE_GIF).putExtra("imagelist", VarCache.getInstance().push(frames));
		EffectActivity a = Robolectric.buildActivity(EffectActivity.class, intent).setup().get();
		// The condition never holds, so this just idles for 100 ms while the frames load.
		TestSupport.waitFor(() -> false, 100);
		// GIF mode hides the save button.
		assertEquals(View.GONE, a.findViewById(R.id.effect_btn_left).getVisibility());

		pick(a, R.id.effect_2);
		a.findViewById(R.id.effect_btn_frame).performClick();
		pick(a, R.id.effect_106);
		a.findViewById(R.id.effect_btn_gif_next).performClick();
		// Waits up to 10 s because all twelve frames are processed before SpeedSettingActivity
		// starts; peek leaves the intent for getNextStartedActivity.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SpeedSettingActivity.class.getName(), next.getComponent().getClassName());
		ImageList out = (ImageList) VarCache.getInstance().get(next.getStringExtra("imagelist"));
		assertEquals(12, out.size());
		int lastBlue = -1;
		for (int i = 0; i < out.size(); i++) {
			Bitmap b = BitmapFactory.decodeFile(out.getPath(i));
			assertRgb(b, new int[] { 2, 60 }, 109, 76, 65, 12); // frame 106's border
			int[] p = rgb(b, new int[] { 60, 60 }); // sepia of this frame's own grey
			// Blue must rise frame by frame, so each output frame holds its own grey, in order.
			assertTrue(p[0] > p[1] && p[1] > p[2] && p[2] > lastBlue);
			lastBlue = p[2];
			// Each frame's speed of 100 passes through unchanged.
			assertEquals(100, out.getSpeed(i));
		}

		// Back to the original, as the preview shows it: Next gives the frames as they were.
		a.findViewById(R.id.effect_btn_selected).performClick();
		pick(a, R.id.effect_original);
		a.findViewById(R.id.effect_btn_gif_next).performClick();
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		out = (ImageList) VarCache.getInstance().get(shadowOf(a).getNextStartedActivity().getStringExtra("imagelist"));
		for (int i = 0; i < out.size(); i++) {
			int g = 20 + 15 * i;
			Bitmap b = BitmapFactory.decodeFile(out.getPath(i));
			// The border point and the centre both keep the frame's grey within 6, so neither
			// sepia nor frame 106 remains.
			assertRgb(b, new int[] { 2, 60 }, g, g, g, 6);
			assertRgb(b, new int[] { 60, 60 }, g, g, g, 6);
		}

		a.findViewById(R.id.retake_gif).performClick();
		// Retake closes the screen.
		assertTrue(a.isFinishing());
	}

	// --- helpers ---

	private static EffectActivity open(File photo) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class)
				.putExtra("mode", SnapActivity.MODE_CAMERA_NORMAL).putExtra("path", photo.getPath());
		EffectActivity a = Robolectric.buildActivity(EffectActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> bitmapOf(a) != null, 5000);
		return a;
	}

	private static int effectId(int i) {
		// Resolves effect_1 to effect_15 by name in the app's package.
		return RuntimeEnvironment.getApplication().getResources()
				.getIdentifier("effect_" + i, "id", "com.ixvatra.pai");
	}

	/** Taps a button and waits for the picture it shows. */
	private static Bitmap pick(EffectActivity a, int id) throws InterruptedException {
		// Relies on each change producing a new Bitmap object; if the object stays the same,
		// waitFor runs its full 10 s.
		Bitmap before = bitmapOf(a);
		a.findViewById(id).performClick();
		TestSupport.waitFor(() -> bitmapOf(a) != null && bitmapOf(a) != before, 10000);
		assertSelected(a, id);
		return shown(a);
	}

	/** A copy of the shown picture (the view recycles its bitmaps). */
	private static Bitmap shown(EffectActivity a) {
		assertNotNull(bitmapOf(a));
		// Copied because the view recycles the bitmap it replaces.
		return bitmapOf(a).copy(Bitmap.Config.ARGB_8888, false);
	}

	private static Bitmap bitmapOf(EffectActivity a) {
		Drawable d = ((ImageView) a.findViewById(R.id.image_view)).getDrawable();
		// Assumes the drawable is a BitmapDrawable; any other kind throws ClassCastException.
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	private static void assertSelected(EffectActivity a, int id) {
		Drawable bg = a.findViewById(id).getBackground();
		assertNotNull(bg);
		// A button counts as selected when its background was created from effect_btn_pressed_bg.
		assertEquals(R.drawable.effect_btn_pressed_bg, shadowOf(bg).getCreatedFromResId());
	}

	/** A fling across the picture: -1 to the left (next button), +1 to the right (previous). */
	private static void swipe(EffectActivity a, int dir) throws InterruptedException {
		View v = a.findViewById(R.id.image_view);
		Bitmap before = bitmapOf(a);
		// Covers 80% of the screen width within 20 ms, starting at 90% for a left swipe or at 10%
		// for a right one.
		float from = IxvatraPai.mScreenWidth * (dir < 0 ? 0.9f : 0.1f);
		float to = IxvatraPai.mScreenWidth * (dir < 0 ? 0.1f : 0.9f);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
		// A swipe counts as handled only once a different bitmap is shown.
		TestSupport.waitFor(() -> bitmapOf(a) != null && bitmapOf(a) != before, 10000);
	}

	private static File writeFile(String name, byte[] data) throws Exception {
		File f = new File(TestSupport.DATA_DIR, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	private static byte[] solidJpeg(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Fills every pixel with one colour, so any sample point reads the colour back after JPEG
		// quality 95.
		b.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private static int[] rgb(Bitmap b, int[] xy) {
		// getPixel throws if the point lies outside the bitmap.
		int c = b.getPixel(xy[0], xy[1]);
		return new int[] { Color.red(c), Color.green(c), Color.blue(c) };
	}

	private static void assertRgb(Bitmap b, int[] xy, int r, int g, int bl, int tol) {
		int[] p = rgb(b, xy);
		assertTrue(String.format("(%d,%d,%d) at %d,%d, want (%d,%d,%d)", p[0], p[1], p[2], xy[0], xy[1], r, g, bl),
				near(p[0], r, tol) && near(p[1], g, tol) && near(p[2], bl, tol));
	}

	private static boolean near(int a, int b, int tol) {
		return Math.abs(a - b) <= tol;
	}

	private static boolean isGrey(int[] p) {
		return near(p[0], p[1], 3) && near(p[1], p[2], 3);
	}

	private static int sum(int[] p) {
		return p[0] + p[1] + p[2];
	}

	private static int darkest(Bitmap b) {
		// Starts at 255 and reads only the red channel.
		int min = 255;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				min = Math.min(min, Color.red(b.getPixel(x, y)));
			}
		}
		return min;
	}

	/** Pixels where some channel differs by more than 24. */
	private static int differingPixels(Bitmap a, Bitmap b) {
		// Equal sizes are asserted first so both pixel arrays line up index by index.
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getHeight(), b.getHeight());
		int n = a.getWidth() * a.getHeight(), count = 0;
		int[] pa = new int[n], pb = new int[n];
		a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
		b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for (int i = 0; i < n; i++) {
			// s = 0, 8 and 16 pick the blue, green and red bytes, ignoring alpha; break counts a
			// pixel once.
			for (int s = 0; s <= 16; s += 8) {
				if (Math.abs(((pa[i] >> s) & 0xff) - ((pb[i] >> s) & 0xff)) > 24) {
					count++;
					break;
				}
			}
		}
		return count;
	}
}
