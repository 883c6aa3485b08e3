package com.ixvatra.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.ixvatra.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The size rules callers of ImageUtils depend on. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	/** FixSizeRate fits a ratio into a box (GifView); FixSizeRate2 covers a box (GIF frames are then cropped). */
	@Test
	public void fitAndCoverKeepTheRatio() {
		assertArrayEquals(new int[] { 400, 300 }, ImageUtils.FixSizeRate(640, 480, 400, 400));
		assertArrayEquals(new int[] { 300, 400 }, ImageUtils.FixSizeRate(480, 640, 400, 400));
		assertArrayEquals(new int[] { 450, 300 }, ImageUtils.FixSizeRate(300, 200, 450, 450)); // enlarges too
		assertArrayEquals(new int[] { 240, 320 }, ImageUtils.FixSizeRate2(480, 640, 240, 240));
		assertArrayEquals(new int[] { 160, 120 }, ImageUtils.FixSizeRate2(640, 480, 120, 120));
		assertArrayEquals(new int[] { 200, 200 }, ImageUtils.FixSizeRate2(480, 480, 200, 200));
	}

	/** loadBitmap: fits the bounds keeping the ratio, -1 is no bound, never enlarges, null if unreadable. */
	@Test
	public void loadBitmapFitsTheBounds() throws Exception {
		File f = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(TestSupport.jpeg(1600, 1200));
		}
		assertSize(800, 600, ImageUtils.loadBitmap(f.getPath(), 800, 600, Bitmap.Config.ARGB_8888));
		assertSize(400, 300, ImageUtils.loadBitmap(f.getPath(), 400, -1));
		assertSize(240, 180, ImageUtils.loadBitmap(f.getPath(), -1, 180));
		assertSize(1600, 1200, ImageUtils.loadBitmap(f.getPath(), -1, -1, null));
		assertSize(1600, 1200, ImageUtils.loadBitmap(f.getPath(), 3000, 3000));
		assertSize(400, 300, ImageUtils.loadBitmap(f.getPath(), 120000));
		assertNull(ImageUtils.loadBitmap(f.getPath() + ".missing", 800, 600));
		f.delete();
	}

	private static void assertSize(int w, int h, Bitmap b) {
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}
}
