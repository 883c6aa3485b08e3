/*
 * Bridges Java bitmaps and the native library "ixvatra", which the static block loads when the
 * class is first used. The Java helpers map Bitmap.Config to integer codes and back: 1 ALPHA_8, 2
 * RGB_565, 3 ARGB_4444, 4 ARGB_8888 without alpha, 5 ARGB_8888 with alpha, and 0 unknown. They
 * also load and save bitmaps. The frame methods share an int handle from loadFrame, which is
 * passed to applyFrame, the param calls and unloadFrame. decodeGif and encodeGif exchange images
 * between GIF files and ImageList.
 */
package com.ixvatra.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;

import com.ixvatra.pai.IxvatraPai;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class KpImage
{       
	public static final int FRAME_TYPE_EASY         = 1;
	public static final int FRAME_TYPE_MASK         = 2;
	
	/**
	 * Configs are compared by name. ARGB_8888 is split by hasAlpha(): an opaque bitmap gives 4 and
	 * a translucent one gives 5.
	 */
	public static int getBitmapConfig(Bitmap bmp) {
		Config config = bmp.getConfig();
		String strConfig = config.name();
		if (strConfig.equals(Config.ALPHA_8.name())) {
			return 1;
		} else if (strConfig.equals(Config.RGB_565.name())) {
			return 2;
		} else if (strConfig.equals(Config.ARGB_4444.name())) {
			return 3;
		} else if (strConfig.equals(Config.ARGB_8888.name())) {
			if (!bmp.hasAlpha()) {
				return 4;
			}
			
			return 5;
		}
		
		return 0;
	}
	
	/**
	 * Codes 4 and 5 both give ARGB_8888, because alpha is not part of the config. Any other
	 * unknown code returns null instead of a bitmap.
	 */
	public static Bitmap createBitmap(int width, int height, int config) {
		Config cfg = null;
		
		if (config == 1) {
			cfg = Config.ALPHA_8;
		} else if (config == 2) {
			cfg = Config.RGB_565;
		} else if (config == 3) {
			cfg = Config.ARGB_4444;
		} else if (config == 4 || config == 5) {
			cfg = Config.ARGB_8888;
		}
		
		if (cfg == null) {
			return null;
		}
		
		return Bitmap.createBitmap(width, height, cfg);
	}
	
	public static Bitmap loadBitmap(String path, int width, int height, int config) {
		Config cfg = null;
		
		if (config == 1) {
			cfg = Config.ALPHA_8;
		} else if (config == 2) {
			cfg = Config.RGB_565;
		} else if (config == 3) {
			cfg = Config.ARGB_4444;
		} else if (config == 4 || config == 5) {
			cfg = Config.ARGB_8888;
		}
		
		// An unknown code leaves cfg null, and that null is passed on to ImageUtils.loadBitmap.
		return ImageUtils.loadBitmap(path, width, height, cfg);
	}
	
	public static Bitmap loadAssetsBitmap(String name) {
		Bitmap bmp = null;

		InputStream is = null;
		try {
			is = IxvatraPai.getContext().getAssets().open(name);
			if (is != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Config.ARGB_8888;
				// inPreferredConfig is only a preference, so toRGB32Bitmap below converts the
				// bitmap if the decoder chose another config.
				bmp = BitmapFactory.decodeStream(is, null, opt);
				if (bmp != null) {
					bmp = toRGB32Bitmap(bmp);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bmp;
	}
	
	public static boolean save(Bitmap bitmap, String filepath) {
		return ImageUtils.saveBitmap(bitmap, new File(filepath), CompressFormat.JPEG, 100);
	}
	
	private int mNativeObj = 0;
	
	public static Bitmap toRGB32Bitmap(Bitmap bmp) {
		// copy() returns a new immutable ARGB_8888 bitmap. The original is returned untouched when
		// it already has that config.
		if (bmp != null && bmp.getConfig() != Config.ARGB_8888) {
			bmp = bmp.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
		}
		
		return bmp;
	}
	
	public static native boolean isSupport();
	public static native boolean init();
	public static native void uninit();
	
	public static native Bitmap effect(Bitmap srcbitmap, int effectid);
	public static native Bitmap effect2(String path, int effectid);
	public static native Bitmap decodeYUV420SP(byte[] yuv420sp, int width, int height);
		
	public static native int loadFrame(String path, int frameType);
	public static native void unloadFrame(int nativeObj);
	public static native Bitmap applyFrame(int nativeObj, String sourcePath);
	public static native void setFrameParam(int nativeObj, String key, String value);
	public static native String getFrameParam(int nativeObj, String key);	
	
	public static native ImageList decodeGif(String gifPath, String tmpPath);
	public static native boolean encodeGif(ImageList imageList, String gifPath);
	
	static {
		// Runs once when the class is initialised, before any native method above can be called.
		System.loadLibrary("ixvatra");
	}
}
