package com.ixvatra.image;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;

import com.ixvatra.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Field;

public class ExifHelper {
	
	private ExifInterface mExif = null;

	public ExifHelper(ExifInterface exif) {
		mExif = exif;
	}

	/**
	 * On IOException mExif stays null; saveExifTo() then returns false and getRotation() 0.
	 */
	public ExifHelper(String path) {
		try {
			mExif = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the held tags by temporarily pointing ExifInterface's private mFilename at another
	 * path and calling saveAttributes(). Always returns false on API 4 and below.
	 */
	public boolean saveExifTo(String path) {
		boolean success = false;
				
		if (Build.VERSION.SDK_INT > 4) {
			if (null == mExif) {
				success = false;
			} else {
				String oldFilename = null;
				Field fieldFilename = null;
				try {
					// Hack ExifInterface, its attribute mFilename is used for save
					fieldFilename = mExif.getClass().getDeclaredField("mFilename");
					if (fieldFilename != null) {
				    	fieldFilename.setAccessible(true);
						oldFilename = (String)fieldFilename.get(mExif);
						fieldFilename.set(mExif, path);
						
						// The tags carry the size of the picture they are saved into.
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, opts);
						mExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(opts.outWidth));
						mExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(opts.outHeight));

						mExif.saveAttributes();
	
						success = true;
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	
				// Restores the previous filename even after a failed save, so mExif keeps pointing
				// at its own file. This only happens if the field was found.
				if (fieldFilename != null) {
					try {
						fieldFilename.set(mExif, oldFilename);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return success;
	}

	/**
	 * Returns 0, 90, 180 or 270 degrees. A missing tag, an unlisted value, an unreadable file or
	 * API 4 and below give 0.
	 */
	public float getRotation() {
		float rot = 0;

		if (Build.VERSION.SDK_INT > 4 && mExif != null) {
			String exif_o = mExif.getAttribute(ExifInterface.TAG_ORIENTATION);

			if (!Utils.isEmpty(exif_o)) {
				int orientation = Integer.valueOf(exif_o);
				// We only recognize a subset of orientation tag values
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rot = 90f;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rot = 180f;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rot = 270f;
					break;
				case ExifInterface.ORIENTATION_NORMAL:
				default:
					rot = 0f;
					break;
				}
			}
		}

		return rot;
	}
}
