/*
 * Static helpers with no shared state. The device checks compare Build fields against fixed
 * strings, and the string checks validate input. The rest format dates and sizes, hash strings,
 * compare dotted versions and send intents. Methods without a Context parameter take it from
 * IxvatraPai.getContext(), so that must return a usable context before setWallPaper, formatDate or
 * addShortcut run.
 */
package com.ixvatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/**
	 * Each model check returns false when Build.MODEL is null instead of throwing.
	 */
	public static boolean isG11() {
		return android.os.Build.MODEL == null ? false : android.os.Build.MODEL.equals("HTC Incredible S");
	}
	public static boolean isM9() {
		return android.os.Build.MODEL == null ? false : android.os.Build.MODEL.equals("meizu_m9");
	}
	public static boolean isI9000() {
		return android.os.Build.MODEL == null ? false : android.os.Build.MODEL.equalsIgnoreCase("GT-I9000");
	}
	public static boolean isSH7218U() {
		// Matches any model name that contains the string, not only an exact match.
		return android.os.Build.MODEL == null ? false : android.os.Build.MODEL.contains("SH72x8U");
	}
	public static boolean isMiui() {
		// True if the display string contains MIUI or the model matches exactly; either condition
		// is enough.
		return (Build.DISPLAY == null ? false : Build.DISPLAY.contains("MIUI")) || (android.os.Build.MODEL == null ? false : android.os.Build.MODEL.equals("MI-ONE Plus"));
	}
	public static boolean isSamsungMoment() {
		// Both conditions must hold: the device name matches and the release string contains 1.5.
		return Build.DEVICE.contains("SPH-M900") && Build.VERSION.RELEASE.contains("1.5");
	}
	
	public static boolean isEmpty(String str) {
		return (str == null || str.length() == 0);
	}
	
	public static boolean isVaildHttp(String url) {
		// Only plain http URLs pass, so an https URL returns false.
		return url != null && url.startsWith("http://");
	}
	
	public static boolean isVaildMD5(String md5) {
		// Checks only the length, which is the hex length of an MD5 digest; the characters
		// themselves are not checked.
		return md5 != null && md5.length() == 32;
	}
	
	public static DisplayMetrics getDisplayMetrics(Activity  activity) {
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	
	public static boolean setWallPaper(String path) {
		boolean ret = false;
		FileInputStream is = null;
		
		// Returns true only when setWallpaper completes; a missing file or IO error is printed and
		// gives false. The stream is closed after the try in both cases.
		try {
			is = new FileInputStream(new File(path));
			if(is != null) {
				IxvatraPai.getContext().setWallpaper(is);
				ret = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public static byte[] calcStringMD5(String imei) {
		byte[] digest = null;
		try {
			// Returns the 16-byte digest of the string's bytes in the platform default charset, or
			// null if the algorithm is unavailable; a null input throws.
			MessageDigest algorithm = MessageDigest.getInstance("md5");
			algorithm.reset();    
			algorithm.update(imei.getBytes());    
			digest = algorithm.digest();   
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return digest;
	}
	
	public static String toHexString(byte[] b) {
		String hexDigits = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder();
		// Each byte gives two uppercase hex digits, high nibble first, so 0x3A becomes "3A".
		// Masking before the shift keeps negative bytes in range: -1 gives high 15, low 15, "FF".
		// A 16-byte digest gives 32 characters, which isVaildMD5 accepts.
		for (byte temp : b) {
			int high = (temp & 0xf0) >> 4;
			int low = temp & 0x0f; 
			sb.append(hexDigits.charAt(high));
			sb.append(hexDigits.charAt(low));
		}
		return sb.toString();
	}
	
	public static int CmpVersion(String ver1, String ver2) {
		final String[] s1 = ver1.split("\\.");
		final String[] s2 = ver2.split("\\.");
		
		// Versions with different part counts always return -1, so "1.2" against "1.2.0" is -1. A
		// -1 therefore means smaller or not comparable.
		if(s1 == null || s2 == null || s1.length != s2.length) {
			return -1;
		}
		
		for(int i=0; i<s1.length; i++) {
			// Parts compare as numbers, so "1.10" is greater than "1.9"; a non-numeric part throws
			// NumberFormatException.
			int a = Integer.valueOf(s1[i]);
			int b = Integer.valueOf(s2[i]);
			if(a > b) {
				return 1;
			} else if(a < b){
				return -1;
			}
		}
		
		return 0;
	}
	
	public static String formatDate(Date date) {
		String str = "";
		if(date == null) return str;
		long now_time = System.currentTimeMillis();
		long diff_time = now_time - date.getTime();
		final long day = 24 * 60 * 60 * 1000;
		final long hour = 60 * 60 * 1000;
		final long minute = 60 * 1000;
		
		// Dates more than a day old show month-day and time. Otherwise the age is shown truncated
		// in hours, minutes or seconds, so 90 minutes gives 1 in the hour format. A future date
		// gives a negative difference and lands in the seconds branch.
		if(diff_time > day) {
			SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm");
			str = sdf.format(date);
		} else {
			Context context = IxvatraPai.getContext();
			if(diff_time >= hour) {
				str = String.format(context.getString(R.string.time_fmt_hour), diff_time / hour);
			} else if(diff_time >= minute) {
				str = String.format(context.getString(R.string.time_fmt_minute), diff_time / minute);
			} else {
				str = String.format(context.getString(R.string.time_fmt_second), diff_time / 1000);
			}
		}
		
		return str;
	}
	
	public static String formatSize(int size) {
		// Uses two decimals in the largest unit the size reaches: 1536 gives "1.50KB" and 3145728
		// gives "3.00MB".
		if(size < 1024) {
			return String.format("%.2fB", (float) size);
		} else if(size >= 1024 && size < 1024 * 1024) {
			return String.format("%.2fKB", size / 1024f);
		} else {
			return String.format("%.2fMB", size / 1024f / 1024f);
		}
	}
	
	public static void addShortcut(String name, int iconRes, Class<?> clasz) {
		final Context context = IxvatraPai.getContext();
		final Intent intentDesk = new Intent(context, clasz);
		intentDesk.setAction(Intent.ACTION_MAIN);
		intentDesk.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, iconRes);
		// Asks the launcher to add a home-screen shortcut that starts clasz as a main launcher
		// activity. With duplicate set to false, no second copy with the same name is requested.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentDesk);
		context.sendBroadcast(shortcut);
	}
	
	public static void installApk(Context context, String path) {
		// Opens the package installer view for the file through a file URI.
		Uri uri = Uri.fromFile(new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
