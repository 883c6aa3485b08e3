/*
 * Four solid-colour frames go to the GIF speed screen through VarCache. The test checks that the
 * player steps one frame each 250 ms, then uses the frame picker to drop two frames. It then saves
 * and shares the GIF at the slow, fast and middle speeds. Each GIF is decoded with ImageIO to
 * check its frame count, delay and centre colour. The speed screen keeps the kept frames and the
 * chosen zone between calls, so the steps must run in this order.
 */
package com.ixvatra.pai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/** GIF speed, the frame picker, saving and sharing the GIF (SpeedSettingActivity). */
@RunWith(RobolectricTestRunner.class)
public class SpeedSettingTest {

	private static final int[] COLORS = { Color.rgb(220, 30, 30), Color.rgb(30, 200, 30), Color.rgb(30, 30, 220),
			Color.rgb(230, 220, 30) };

	@Before
	public void setUp() {
		// The save writes into DcimUtils' camera folder, which the checks below expect to find.
		TestSupport.mountSdCard();
	}

	@Test
	public void speedZonesFramePickerSaveAndShare() throws Exception {
		ImageList frames = new ImageList();
		for (int i = 0; i < COLORS.length; i++) {
			frames.add(solidJpeg("frame" + i + ".jpg", COLORS[i]), 100);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeedSettingActivity.class)
				.putExtra("imagelist", VarCache.getInstance().push(frames));
		SpeedSettingActivity speed = Robolectric.buildActivity(SpeedSettingActivity.class, intent).setup().get();

		// Started in onCreate and again in onResume, it still plays one frame each 250 ms.
		int shown = shownFrame(speed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		// The index wraps: if frame 3 was shown, frame 0 must follow.
		assertEquals((shown + 1) % COLORS.length, shownFrame(speed));

		// The frame picker: drop the 2nd and 3rd frames; the last two can't be dropped.
		speed.findViewById(R.id.speed_select_btn).performClick();
		Intent pickIntent = shadowOf(speed).getNextStartedActivity();
		GifPictureSelectedActivity picker = Robolectric.buildActivity(GifPictureSelectedActivity.class, pickIntent).setup().get();
		TextView title = picker.findViewById(R.id.gif_picture_selected_title);
		// The title counts the checked frames, and all four start checked.
		assertEquals(String.format(picker.getString(R.string.gif_picture_selected_title), 4), title.getText().toString());
		GridView grid = picker.findViewById(R.id.gif_picture_selected_gridview);
		assertEquals(4, grid.getChildCount());
		grid.getChildAt(1).performClick();
		// Unchecking rows 1 and 2 leaves two frames, which the title now reports.
		grid.getChildAt(2).performClick();
		assertEquals(String.format(picker.getString(R.string.gif_picture_selected_title), 2), title.getText().toString());
		// With only two frames left, a tap does not uncheck row 0; the title switches to the
		// more-pictures message instead.
		grid.getChildAt(0).performClick();
		assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.gif_picture_selected_checkbox)).isChecked());
		assertEquals(picker.getString(R.string.gif_picture_selected_more_picture), title.getText().toString());
		picker.findViewById(R.id.cm_btn_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's result is handed to the speed screen by hand, as the test starts the picker
		// itself.
		shadowOf(speed).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		// Slow zone, save: a GIF of the two kept frames, 500 ms each, in the camera folder with a MediaStore row.
		touchZone(speed, 0);
		ShadowContentResolver resolver = shadowOf(speed.getContentResolver());
		// The row count is taken before the save, so the saved GIF's row sits at this index.
		int rows = resolver.getInsertStatements().size();
		int toasts = ShadowToast.shownToastCount();
		speed.findViewById(R.id.btn_save).performClick();
		// The save finishes later, so waitFor polls for a new toast for up to 10 s.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000);
		assertEquals(speed.getString(R.string.msg_save_file_successed), ShadowToast.getTextOfLatestToast());
		File saved = new File(resolver.getInsertStatements().get(rows).getContentValues()
				.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals(DcimUtils.getCameraDir(), saved.getParentFile());
		// The kept frames are rows 0 and 3, so the GIF holds their two colours.
		assertGif(saved, 500, COLORS[0], COLORS[3]);

		// Fast zone, then the middle one: share opens the share screen with the GIF.
		touchZone(speed, 2);
		// 125 ms is 12.5 cs, so a delay of 12 or 13 cs passes assertGif's 5 ms tolerance.
		assertGif(share(speed), 125, COLORS[0], COLORS[3]);
		touchZone(speed, 1);
		assertGif(share(speed), 250, COLORS[0], COLORS[3]);
	}

	private static File share(SpeedSettingActivity speed) throws InterruptedException {
		speed.findViewById(R.id.btn_share).performClick();
		// peekNextStartedActivity leaves the intent queued, so the next line still receives it.
		TestSupport.waitFor(() -> shadowOf(speed).peekNextStartedActivity() != null, 10000);
		Intent share = shadowOf(speed).getNextStartedActivity();
		assertEquals(OneKeyShareActivity.class.getName(), share.getComponent().getClassName());
		return new File(share.getStringExtra("path"));
	}

	/** The index in COLORS of the frame the player shows. */
	private static int shownFrame(SpeedSettingActivity speed) {
		Bitmap b = ((BitmapDrawable) ((ImageView) speed.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		for (int i = 0; i < COLORS.length; i++) {
			// Only red and blue are compared, and their summed difference must stay under 40 to
			// allow for JPEG loss. Against red, the green frame differs by 190, so it does not
			// match.
			if (Math.abs(Color.red(c) - Color.red(COLORS[i])) + Math.abs(Color.blue(c) - Color.blue(COLORS[i])) < 40) {
				return i;
			}
		}
		// -1 means that no colour matched.
		return -1;
	}

	/** A touch in one third of the speed bar: 0 slow, 1 middle, 2 fast. */
	private static void touchZone(SpeedSettingActivity speed, int zone) {
		View bar = speed.findViewById(R.id.speed_layout);
		long t = SystemClock.uptimeMillis();
		// (2*zone+1)/6 of the width is the centre of a third: zone 0 touches at 1/6, zone 2 at
		// 5/6.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * (2 * zone + 1) / 6f,
				bar.getHeight() / 2f, 0));
		int[] tv = { R.id.speed_tv1, R.id.speed_tv2, R.id.speed_tv3 };
		// The touched zone's label must be visible.
		assertEquals(View.VISIBLE, speed.findViewById(tv[zone]).getVisibility());
	}

	/** Reads the GIF back with ImageIO: one frame per colour, in order, each shown for delayMs. */
	private static void assertGif(File gif, int delayMs, int... colors) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
			reader.setInput(in);
			// Passing true makes the reader scan the whole stream to count the frames.
			assertEquals(colors.length, reader.getNumImages(true));
			for (int i = 0; i < colors.length; i++) {
				IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				int delayCs = Integer.parseInt(gce.getAttribute("delayTime"));
				// delayTime is in hundredths of a second; for 500 ms, 50 cs times 10 gives 500, a
				// difference of 0.
				assertTrue(delayCs + " cs", Math.abs(delayCs * 10 - delayMs) <= 5);
				BufferedImage img = reader.read(i);
				int c = img.getRGB(img.getWidth() / 2, img.getHeight() / 2);
				// Shifts of 0, 8 and 16 compare the blue, green and red bytes, each within 12, to
				// allow for palette and JPEG loss.
				for (int s = 0; s <= 16; s += 8) {
					assertTrue(Math.abs(((c >> s) & 0xff) - ((colors[i] >> s) & 0xff)) <= 12);
				}
			}
		} finally {
			// dispose runs even when an assertion inside fails.
			reader.dispose();
		}
	}

	private static File solidJpeg(String name, int color) throws Exception {
		// One flat colour saved at quality 95 keeps the centre pixel close to that colour.
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(TestSupport.DATA_DIR, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}
}
