package com.ixvatra.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ixvatra.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads pictures scaled to fit a bound, saves and turns bitmaps, and sizes boxes of a given ratio.
 */
public class ImageUtils {

	/**
	 * Loads the picture at path with at most maxPixels pixels, keeping its ratio. Null if it
	 * can't be read.
	 */
	public static Bitmap loadBitmap(String path, int maxPixels) {
		return decode(path, null, maxPixels, -1, -1, null);
	}

	public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight) {
		return loadBitmap(path, maxWidth, maxHeight, null);
	}

	/**
	 * Loads the picture at path fitted into maxWidth x maxHeight (-1: no bound), keeping its
	 * ratio; a smaller picture keeps its size. A null config is the decoder's default. Null if it
	 * can't be read.
	 */
	public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight, Bitmap.Config config) {
		return decode(path, null, -1, maxWidth, maxHeight, config);
	}

	/**
	 * Decodes JPEG bytes with at most maxPixels pixels, keeping the ratio. Null if they can't be
	 * decoded.
	 */
	public static Bitmap makeBitmap(byte[] jpeg, int maxPixels) {
		return decode(null, jpeg, maxPixels, -1, -1, null);
	}

	/**
	 * Decodes the file at path, or else data, never enlarged: down to maxPixels pixels, or into the
	 * maxWidth x maxHeight box (-1: no bound). It decodes with the largest power-of-two
	 * inSampleSize that stays at least the target size, then scales to the target exactly.
	 */
	private static Bitmap decode(String path, byte[] data, int maxPixels, int maxWidth,
			int maxHeight, Bitmap.Config config) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		decodeSource(path, data, opt);
		int w = opt.outWidth;
		int h = opt.outHeight;
		if (w <= 0 || h <= 0) {
			return null;
		}

		int tw = w, th = h;
		if (maxPixels > 0 && (long) w * h > maxPixels) {
			double scale = Math.sqrt((double) maxPixels / ((long) w * h));
			tw = Math.max(1, (int) (w * scale));
			th = Math.max(1, (int) (h * scale));
		} else if ((maxWidth > 0 && w > maxWidth) || (maxHeight > 0 && h > maxHeight)) {
			int[] size = FixSizeRate(w, h, maxWidth > 0 ? maxWidth : w, maxHeight > 0 ? maxHeight : h);
			tw = Math.max(1, size[0]);
			th = Math.max(1, size[1]);
		}

		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 1;
		while (w / (opt.inSampleSize * 2) >= tw && h / (opt.inSampleSize * 2) >= th) {
			opt.inSampleSize *= 2;
		}
		if (config != null) {
			opt.inPreferredConfig = config;
		}

		Bitmap bmp = decodeSource(path, data, opt);
		if (bmp != null && (bmp.getWidth() != tw || bmp.getHeight() != th)) {
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, tw, th, true);
			if (scaled != bmp) {
				bmp.recycle();
			}
			bmp = scaled;
		}
		return bmp;
	}

	private static Bitmap decodeSource(String path, byte[] data, BitmapFactory.Options opt) {
		if (path != null) {
			return BitmapFactory.decodeFile(path, opt);
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
	}

	/**
	 * Returns whether the bitmap was written to file.
	 */
	public static boolean saveBitmap(Bitmap bmp, File file, Bitmap.CompressFormat format,
			int quality) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			return bmp.compress(format, quality, os);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			FileUtils.closeSilently(os);
		}
	}

	public static boolean saveBitmap(Bitmap bmp, String path, Bitmap.CompressFormat format,
			int quality) {
		return saveBitmap(bmp, new File(path), format, quality);
	}

	/**
	 * The EXIF orientation of the picture at path in degrees: 0, 90, 180 or 270.
	 */
	public static int getExifOrientation(String path) {
		return (int) new ExifHelper(path).getRotation();
	}

	/**
	 * Returns bmp turned clockwise by degrees; the same bitmap for 0 or null. A new bitmap
	 * replaces bmp, which is recycled.
	 */
	public static Bitmap rotate(Bitmap bmp, int degrees) {
		if (degrees != 0 && bmp != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m,
					true);
			if (rotated != bmp) {
				bmp.recycle();
				bmp = rotated;
			}
		}
		return bmp;
	}

	/**
	 * The largest size of ratio w:h inside maxW x maxH, e.g. 640x480 in 400x400 gives 400x300.
	 */
	public static int[] FixSizeRate(int w, int h, int maxW, int maxH) {
		if ((long) w * maxH > (long) h * maxW) {
			return new int[] { maxW, (int) ((long) h * maxW / w) };
		}
		return new int[] { (int) ((long) w * maxH / h), maxH };
	}

	/**
	 * The smallest size of ratio w:h covering W x H, e.g. 480x640 over 320x320 gives 320x426;
	 * the caller crops the centred W x H out of it.
	 */
	public static int[] FixSizeRate2(int w, int h, int W, int H) {
		if ((long) w * H > (long) h * W) {
			return new int[] { (int) ((long) w * H / h), H };
		}
		return new int[] { W, (int) ((long) h * W / w) };
	}
}
