/*
 * Saves images into the device camera folder and adds them to the MediaStore images table.
 * getCameraDir() picks the folder, and getOutputObject() picks a free IMG_ timestamp name in it.
 * Each public addImage overload writes bytes, a bitmap or a copied file there, and then the
 * private addImage inserts the row. An overload returns null when either the write or the insert
 * fails. createCaptureBitmap() decodes capture data and rotates it by its EXIF orientation.
 */
package com.ixvatra.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.ixvatra.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DcimUtils {
	
	private static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	
	private static final String[] mDcimDirs = {
		"/sdcard/DCIM/",
		"/sdcard/dcim/",
	};
	
	public static File getCameraDir() {
		File cameraDir = null;
		
		// getExternalStoragePublicDirectory exists only from API 8, so older systems go straight
		// to the fixed paths below.
		if (Build.VERSION.SDK_INT >= 8) {
			try {
				cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		if (cameraDir == null) {
			for (String dir : mDcimDirs) {
				File df = new File(dir);
				if (df.exists()) {
					cameraDir = df;
					break;
				}
			}
		}
		
		// When neither fixed path exists, the first one is created so a folder is always returned.
		if (cameraDir == null) {
			cameraDir = new File(mDcimDirs[0]);
			cameraDir.mkdirs();
		}
		
		// A Camera subfolder is preferred, checked first capitalised and then lower case. If
		// neither exists, the DCIM folder itself is used.
		if (cameraDir != null) {
			File df = new File(cameraDir.getPath(), "Camera");
			if (df.exists()) {
				cameraDir = df;
			} else {
				df = new File(cameraDir.getPath(), "camera");
				if (df.exists()) {
					cameraDir = df;
				}
			}
		}
		
		return cameraDir;

	}
	
	/**
	 * Returns {title, dateTaken as Long, target File}. The name is built from the time to the
	 * second; a later save in the same second gets "_1", "_2" ... after it.
	 */
	private static Object[] getOutputObject() {
		Object[] oj = null;
		
		File cameraDir = getCameraDir();
		if (cameraDir != null) {
			cameraDir.mkdirs();

			long dateTaken = System.currentTimeMillis();
			String name = createName(dateTaken);
			String title = name;
			File fullPath = new File(cameraDir.getPath(), title + ".jpg");	
			for (int i = 1; fullPath.exists(); i++) {
				title = name + "_" + i;
				fullPath = new File(cameraDir.getPath(), title + ".jpg");
			}
			
			oj = new Object[3];
			oj[0] = title;
			oj[1] = dateTaken;				
			oj[2] = fullPath;
		}
		
		return oj;
	}
	
	public static File addImage(Context ctx, byte[] data, Location loc) {
		File fullPath = null;
		
		Object[] oj = getOutputObject();
		if (oj != null && oj.length == 3) {
			String title = (String)oj[0];
			Long dateTaken = (Long)oj[1];
			fullPath = (File)oj[2];
			
			// The row is inserted only after the file is fully written, because the row records
			// the file's path and length.
			if (FileUtils.saveDataToFile(fullPath.getPath(), data)) {
				if (addImage(ctx.getContentResolver(), title, dateTaken, loc, fullPath) == null) {
					fullPath = null;
				}
			} else {
				fullPath = null;
			}
		}
		
		return fullPath;
	}

	public static File addImage(Context ctx, Bitmap bmp, Location loc) {
		File fullPath = null;
		
		Object[] oj = getOutputObject();
		if (oj != null && oj.length == 3) {
			String title = (String)oj[0];
			Long dateTaken = (Long)oj[1];
			fullPath = (File)oj[2];
			
			// The bitmap is stored as JPEG at quality 85. KpImage.save uses 100 instead.
			if (ImageUtils.saveBitmap(bmp, fullPath, Bitmap.CompressFormat.JPEG, 85)) {
				if (addImage(ctx.getContentResolver(), title, dateTaken, loc, fullPath) == null) {
					fullPath = null;
				}
			} else {
				fullPath = null;
			}
		}

		return fullPath;
	}
	
	public static File addImage(Context ctx, File source, Location loc) {
		File fullPath = null;
		
		Object[] oj = getOutputObject();
		if (oj != null && oj.length == 3) {
			String title = (String)oj[0];
			Long dateTaken = (Long)oj[1];
			fullPath = (File)oj[2];
			
			if (FileUtils.copyFile(source, fullPath)) {
				if (addImage(ctx.getContentResolver(), title, dateTaken, loc, fullPath) == null) {
					fullPath = null;
				}
			} else {
				fullPath = null;
			}
		}
		
		return fullPath;
	}
	
	private static Uri addImage(ContentResolver cr, String title,
			long dateTaken, Location location, File fullPath) {
		
		int orientation = 0;
		// EXIF orientation is read only above API 4. Older systems record orientation 0.
		if (Build.VERSION.SDK_INT > 4) {
			orientation = ImageUtils.getExifOrientation(fullPath.getPath());
		}
		
        // The capacity of 9 covers the most values put below: seven always, plus latitude and
        // longitude.
        ContentValues values = new ContentValues(9);
        values.put(ImageColumns.TITLE, title);
        values.put(ImageColumns.DISPLAY_NAME, fullPath.getName());
        values.put(ImageColumns.DATE_TAKEN, dateTaken);
        values.put(ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(ImageColumns.ORIENTATION, orientation);
        values.put(ImageColumns.DATA, fullPath.getPath());
        // length() is read after the write, so SIZE is the byte count actually on disk.
        values.put(ImageColumns.SIZE, fullPath.length());
        if (location != null) {
            values.put(ImageColumns.LATITUDE, location.getLatitude());
            values.put(ImageColumns.LONGITUDE, location.getLongitude());
        }
        
        return cr.insert(STORAGE_URI, values);
    }
	
    private static String createName(long dateTaken) {
        Date date = new Date(dateTaken);
        // The quotes make IMG a literal, so names look like IMG_yyyyMMdd_HHmmss, with seconds as
        // the finest unit.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date);
    }
    
    public static String getTempJpegPath() {
    	return "/sdcard/keniupai/cache//.tempjpeg";
    }
    
    public static Bitmap createCaptureBitmap(byte[] data) {
		int degree = 0;
		String filepath = getTempJpegPath();
		
		// EXIF can only be read from a file here, so the data is written to the temp path, read,
		// and then deleted.
		if (FileUtils.saveDataToFile(filepath, data)) {
			if (Build.VERSION.SDK_INT > 4) {
				degree = ImageUtils.getExifOrientation(filepath);
			}
			
			(new File(filepath)).delete();
		}
		
		// The bitmap is decoded from the byte array itself. If the temp save failed, decoding
		// still happens and the rotation stays 0.
		Bitmap bmp = ImageUtils.makeBitmap(data, 50*1024);
		bmp = ImageUtils.rotate(bmp, degree);
		
		return bmp;
    }
}
