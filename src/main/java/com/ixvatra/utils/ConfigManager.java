/*
 * Keeps the app's settings, mostly as separate keys in the private SharedPreferences file
 * "config", through static getters and setters that open that file on each call. Several values
 * are also cached in nullable static fields: null means not loaded yet, the first getter call
 * reads the preference, and the matching setter updates the cache and the preference together, so
 * later edits made to the file some other way are not seen. Debug mode is on when debug.txt exists
 * in the files folder; init then reads that file to override the update server base that
 * getUpdateXmlUrl builds on. Style filters are stored as one "#"-joined string with a trailing
 * "#".
 */
package com.ixvatra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConfigManager {
	
	/**
	 * Static initializers run in text order, so this must stay above DEBUG, which builds a File
	 * from it; IxvatraPai.getContext() is called during class loading, so it must already return a
	 * context when this class is first used.
	 */
	public static final String DEBUG_FILE = IxvatraPai.getContext().getFilesDir() + "/debug.txt";
	private static final String mStyleFilterSplit = "#";
	/**
	 * Fixed once, when the class loads: creating or deleting debug.txt later has no effect until
	 * the process restarts.
	 */
	public static final boolean DEBUG = new File(DEBUG_FILE).exists();
	private static String mUpdateServ = "http://dl.vendor.example/";
	
	/**
	 * Null until isFirstOpen first runs; after that its answer stays fixed for the rest of the
	 * process.
	 */
	private static Boolean mIsFirstOpen = null;
	private static Boolean mIsFirstInstall = null;
	
	/**
	 * Caches for the startup settings: null means not read yet, each getter loads its key once
	 * with its default, and each setter writes both the cache and the preference.
	 */
	private static Boolean mIsRockStartup = null;
	private static Boolean mIsRockStartupUnlockKeyGuard = null;
	private static Boolean mIsRockStartupInProgram = null;
	private static Integer mRockStartupThreshold = null;
	
	/**
	 * Filled together by getGifRecordSize, either both from the stored "w,h" string or both 240.
	 */
	private static Integer mGifRecordWidth = null;
	private static Integer mGifRecordHeight = null;
	
	public static void init() {
		initDebugConfig();
	}
	
	public static void uninit() {
	}
	
	/**
	 * Does nothing unless DEBUG is true. Each line is trimmed, and blank lines, lines starting
	 * with '#', lines without '=', and lines with an empty name or value are skipped. Only the
	 * name update_serv is used, and a later line overrides an earlier one; e.g. "update_serv = x/"
	 * sets the server to "x/". Read errors are printed, and values read before the error stay
	 * applied.
	 */
	public static void initDebugConfig() {
		if (DEBUG) {
			File debugFile = new File(DEBUG_FILE);
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(debugFile);
				BufferedReader br = new BufferedReader (new InputStreamReader(fin));
				String line = null;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.charAt(0) == '#')
						continue;
					// Splits at the first '=', so the value itself may contain '='.
					int pos = line.indexOf('=');
					if (pos == -1)
						continue;
					String name = line.substring(0, pos).trim();
					String val = line.substring(pos + 1).trim();
					if (name.length() == 0 || val.length() == 0)
						continue;
					if ("update_serv".equals(name)) {
						mUpdateServ = val;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs after success and after read errors alike, so the stream is released on
				// both paths.
				FileUtils.closeSilently(fin);
			}
		}
	}
	
	public static String getUpdateServ() {
		return mUpdateServ;
	}
	
	/**
	 * The file name is appended directly with no separator, so the server value must end with its
	 * own '/'.
	 */
	public static String getUpdateXmlUrl() {
		return mUpdateServ + "keniupai_update.xml";
	}
	
	/**
	 * Returns the stored filters, or null when there are none. The default "#" doubles as a
	 * never-set marker: when the stored value trims to just "#", the recommended words resource is
	 * stored and used instead. A stored "a#b#" yields {"a", "b"}, because String.split drops
	 * trailing empty strings. An empty stored string, left after every filter is removed, returns
	 * null without reseeding.
	 */
	public static String[] getStyleFilter() {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String styles = prefs.getString("stylefilter", mStyleFilterSplit);
		styles = styles.trim();
		if (styles.equals(mStyleFilterSplit)) {
			styles = IxvatraPai.getContext().getString(R.string.style_filter_recommend_words);
			SharedPreferences.Editor se = IxvatraPai.getContext().getSharedPreferences("config",
					Context.MODE_PRIVATE).edit();
			se.putString("stylefilter", styles);
			se.commit();
		}
		String[] result = null;
		if (styles.length() != 0) {
			result = styles.split(mStyleFilterSplit);
			// String.split gives an empty array when every piece is empty, e.g. for "##", and that
			// case is turned into null.
			if (result == null || result.length == 0)
				result = null;
		}
		
		return result;
	}
	
	/**
	 * Prepending "#" lets the first entry match the same "#name#" pattern as the others;
	 * substring(1) then drops that added "#". Example: stored "a#b#", removing "b", gives "#a#b#",
	 * then "#a#", then "a#". A name that is not present leaves the string unchanged.
	 */
	public static void removeStyleFilter(final String filter) {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String styles = prefs.getString("stylefilter", "");
		styles = (mStyleFilterSplit + styles).replace(mStyleFilterSplit + filter + mStyleFilterSplit, mStyleFilterSplit).substring(1);
		
		SharedPreferences.Editor se = prefs.edit();
		se.putString("stylefilter", styles);
		se.commit();
	}
	
	/**
	 * Starts from "" when the key is missing, so this path never seeds the recommended words. For
	 * example, adding "c" then stores "c#", which getStyleFilter later reads as {"c"} without
	 * reseeding.
	 */
	public static void addStyleFilter(final String filter) {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String styles = prefs.getString("stylefilter", "");
		styles += filter + mStyleFilterSplit;
		SharedPreferences.Editor se = prefs.edit();
		se.putString("stylefilter", styles);
		se.commit();
	}
	
	public static boolean isCameraLightEnable() {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("light_enable", false);
	}
	
	public static void setCameraLight(boolean enable) {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putBoolean("light_enable", enable);
		se.commit();
	}
	
	public static boolean isCameraVoiceEnable() {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return prefs.getBoolean("voice_enable", false);
	}
	
	public static void setCameraVoice(boolean enable) {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putBoolean("voice_enable", enable);
		se.commit();
	}
	
	/**
	 * True when at least 24 hours (86,400,000 ms) have passed since the last recorded open, which
	 * includes a fresh install, where open_time defaults to 0. The first call in each process
	 * stores the current time. Example: opens at 10:00 and then at 09:00 the next day give false
	 * for the second (23 hours), while a third open at 09:30 the day after gives true (24.5
	 * hours).
	 */
	public static boolean isFirstOpen() {
		if (mIsFirstOpen == null) {
			SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
					Context.MODE_PRIVATE);
			long open_time = prefs.getLong("open_time", 0);
			long now_time = System.currentTimeMillis();
			if (now_time >= (open_time + 86400 * 1000)) {
				mIsFirstOpen = true;
			}
			else {
				mIsFirstOpen = false;
			}
			SharedPreferences.Editor se = prefs.edit();
			se.putLong("open_time", now_time);
			se.commit();
		}
		return mIsFirstOpen;
	}
	
	/**
	 * Returns true once whenever the stored override_check differs from the fixed marker string,
	 * then stores that marker so later calls return false. When isFirstInstall runs first on a
	 * fresh install, it writes the same marker, so this then returns false.
	 */
	public static boolean isOverrideInstall() {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		if (prefs.getString("override_check", "").equals("1.6.0.2001") == false) {
			SharedPreferences.Editor se = prefs.edit();
			se.putString("override_check", "1.6.0.2001");
			se.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * True only on the first call while the is_first_install flag is still unset. That call clears
	 * the flag, writes the override marker and caches false, so later calls in this and later
	 * processes return false.
	 */
	public static boolean isFirstInstall() {
		if (mIsFirstInstall == null) {
			SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
					Context.MODE_PRIVATE);
			mIsFirstInstall = prefs.getBoolean("is_first_install", true);
			if (mIsFirstInstall) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("is_first_install", false);
				editor.putString("override_check", "1.6.0.2001");
				editor.commit();
				mIsFirstInstall = false;
				return true;
			}
		}
		return mIsFirstInstall;
	}
	
	public static long getCheckUpdateTime() {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return prefs.getLong("check_update_time", 0);
	}
	
	public static void setCheckUpdateTime(long time) {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putLong("check_update_time", time);
		se.commit();
	}
	
	public static boolean isRockStartup() {
		if (mIsRockStartup == null) {
			SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
					Context.MODE_PRIVATE);
			mIsRockStartup = prefs.getBoolean("rock_startup_enable", false);
		}
		return mIsRockStartup;
	}
	
	public static void setRockStartup(boolean enable) {
		mIsRockStartup = enable;
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putBoolean("rock_startup_enable", enable);
		se.commit();
	}
	
	public static int getRockStartupThreshold() {
		if (mRockStartupThreshold == null) {
			SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
					Context.MODE_PRIVATE);
			// Defaults to 5 when never set; no range is enforced on read or on write.
			mRockStartupThreshold = prefs.getInt("rock_startup_threshold", 5);
		}
		return mRockStartupThreshold;
	}

	public static void setRockStartupThreshold(int level) {
		mRockStartupThreshold = level;
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putInt("rock_startup_threshold", level);
		se.commit();
	}
	
	public static boolean IsRockStartupUnlockKeyGuard() {
		if (mIsRockStartupUnlockKeyGuard == null) {
			SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
					Context.MODE_PRIVATE);
			mIsRockStartupUnlockKeyGuard = prefs.getBoolean("rock_startup_unlock_key_guard_enable", false);
		}
		return mIsRockStartupUnlockKeyGuard;
	}
	
	public static void setRockStartupUnlockKeyGuard(boolean enable) {
		mIsRockStartupUnlockKeyGuard = enable;
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putBoolean("rock_startup_unlock_key_guard_enable", enable);
		se.commit();
	}
	
	public static boolean IsRockStartupInProgram() {
		if (mIsRockStartupInProgram == null) {
			SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
					Context.MODE_PRIVATE);
			mIsRockStartupInProgram = prefs.getBoolean("rock_startup_in_program_enable", false);
		}
		return mIsRockStartupInProgram;
	}
	
	public static void setRockStartupInProgram(boolean enable) {
		mIsRockStartupInProgram = enable;
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putBoolean("rock_startup_in_program_enable", enable);
		se.commit();
	}

	/**
	 * When the name starts with "vv", drops everything up to and including the first '_', e.g.
	 * "vv2_blue" becomes "blue". Null, names without "vv" and names without '_' pass through
	 * unchanged. It is applied on both read and write, so either stored form reads back the same.
	 */
	private static String fixSkinName(String name) {
		if (name != null && name.startsWith("vv")) {
			int i = name.indexOf('_');
			if (i != -1) {
				return name.substring(i + 1);
			}
		}
		return name;
	}
	
	public static String readSkin() {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Null when no skin has been saved.
		String name = prefs.getString("skin", null);
		return fixSkinName(name);
	}
	
	public static void writeSkin(String name) {
		name = fixSkinName(name);
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putString("skin", name);
		se.commit();
	}
	
	public static int getGifRecordTime() {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Milliseconds, with 5000 as the default.
		return prefs.getInt("gif_record_time", 5000);
	}
	
	public static void setGifRecordTime(int timeMS) {
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		se.putInt("gif_record_time", timeMS);
		se.commit();
	}
	
	public static int getGifRecordFrames() {
		return 20;
	}
	
	/**
	 * Parses the stored "width,height" string once per process. Both sides are set to 240 first,
	 * so a value without a comma falls back to 240x240, while parts that are not integers make
	 * Integer.valueOf throw NumberFormatException. A new array is returned on each call, so
	 * callers may change it.
	 */
	public static int[] getGifRecordSize() {
		if (mGifRecordWidth == null || mGifRecordHeight == null) {
			mGifRecordWidth = 240;
			mGifRecordHeight = 240;
			SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
					Context.MODE_PRIVATE);
			String size = prefs.getString("gif_record_size", "240,240");
			if (size != null) {
				int pos = size.indexOf(',');
				if (pos != -1) {
					mGifRecordWidth = Integer.valueOf(size.substring(0, pos));
					mGifRecordHeight = Integer.valueOf(size.substring(pos + 1));
				}
			}
		}
		return new int[] {mGifRecordWidth, mGifRecordHeight};
	}
	
	public static void setGifRecordSize(int width, int height) {
		mGifRecordWidth = width;
		mGifRecordHeight = height;
		SharedPreferences prefs = IxvatraPai.getContext().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = prefs.edit();
		// Written in the same "width,height" form that getGifRecordSize parses; the cache was set
		// above, so the new size applies without rereading.
		se.putString("gif_record_size", String.format("%d,%d", width, height));
		se.commit();
	}
}
