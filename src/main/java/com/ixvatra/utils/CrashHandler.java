/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it writes a
 * text report into the app's files folder, with app flags, device properties, the device id and
 * the exception's stack traces, then hands the exception to the handler that was installed before
 * it. register must be called with a context for reports to go to that folder; until then the
 * static default path is used. Reports are named by timestamp, so getCrashLogs can sort them
 * newest first, and clearCrashLogs keeps their number bounded by deleting the oldest.
 */
package com.ixvatra.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	// The app's own files folder, set by register: the logs hold the device id.
	private static String mCrashLogPath = "/sdcard/keniupai/";
	/**
	 * Number of reports kept before a new one is written, so up to one more than this exists
	 * afterwards.
	 */
	private static final int MAX_CRASH_LOG_COUNT = 3;
	/**
	 * Guards register so the handler is installed and the previous one captured only once; a
	 * second install would record this handler as its own predecessor.
	 */
	private static boolean mRegisted = false;
	private static Thread.UncaughtExceptionHandler mOldHandler;
	
	private static String mIMei;
	private static String mVersion;
	private static int mAppFlags = 0;
	
	private static CrashHandler mInstance = null;
	
	/**
	 * Lazily creates the single shared instance; synchronized so that concurrent first calls get
	 * the same object.
	 */
	public static synchronized CrashHandler getInstance() {
		if (mInstance == null)
			mInstance = new CrashHandler();
		return mInstance;
	}
	/**
	 * The handler is set before the path, so a crash before register finishes logs to the default
	 * path. Any exception stops the remaining steps and leaves the device id empty; getDeviceId
	 * throws when the phone-state permission is missing, and that case is caught here.
	 */
	public void register(final Context ctx) {
		if (mRegisted == false) {
			mRegisted = true;
			mIMei = "";
			mVersion = "";
			mAppFlags = 0;
			try {
				// Saved before replacing it, so uncaughtException can forward to it.
				mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(this);
				mCrashLogPath = ctx.getFilesDir().getPath() + "/";
				mVersion = "1.6.0.2001";
				ApplicationInfo ai = ctx.getApplicationInfo();
				if (ai != null)
					mAppFlags = ai.flags;
				TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				mIMei = tm.getDeviceId();
			}   catch (Exception e) {
				mIMei = "";
			}
		}
	}
	
	/**
	 * Relies on getCrashLogs returning newest first. With all false, entries from index 3 on are
	 * the oldest and are deleted; e.g. 5 logs leave the 3 newest. Does nothing when the folder is
	 * missing or holds no crash_ files.
	 */
	public void clearCrashLogs(boolean all) {
		File[] fs = getCrashLogs();
		if (fs == null)
			return;
		if (all) {
			for (int i = 0; i < fs.length; i++) {
				fs[i].delete();
			}
		}
		else if (fs.length > MAX_CRASH_LOG_COUNT){
			for (int i = MAX_CRASH_LOG_COUNT; i < fs.length; i++){
				fs[i].delete();
			}
		}
	}
	
	/**
	 * Every failure is swallowed, so a problem writing the report never stops uncaughtException
	 * from forwarding the exception.
	 */
	private void outputCrashLog(final Throwable ex) {
		try {
			clearCrashLogs(false);
			// Fixed-width, zero-padded fields make the names sort by text in time order, which
			// getCrashLogs relies on. Two crashes in the same second share a name, and the later
			// one overwrites the earlier.
			final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String s = df.format(new Date());
			File dir = new File(mCrashLogPath);
			// mkdir creates only the last folder, so the parent must already exist.
			if (dir != null && dir.exists() == false)
				dir.mkdir();
			File f = new File(mCrashLogPath + "crash_" + s + ".txt");
			if (f != null) {
				FileWriter fw = new FileWriter(f);
				if (fw != null) {
					fw.write("-----infromation----\n");
					StringBuilder sb = new StringBuilder();
					sb.append("me=").append(mVersion).append("\n");
					sb.append("appflags=").append(String.valueOf(mAppFlags)).append("\n");
					sb.append("debug=").append(String.valueOf((mAppFlags&ApplicationInfo.FLAG_DEBUGGABLE) != 0)).append("\n");
					sb.append("imei=").append(mIMei).append("\n");
					sb.append("board=").append(android.os.SystemProperties.get("ro.product.board", "unknown")).append("\n");
					sb.append("bootloader=").append(android.os.SystemProperties.get("ro.bootloader", "unknown")).append("\n");
					sb.append("brand=").append(android.os.SystemProperties.get("ro.product.brand", "unknown")).append("\n");
					sb.append("cpu_abi=").append(android.os.SystemProperties.get("ro.product.cpu.abi", "unknown")).append("\n");
					sb.append("cpu_abi2=").append(android.os.SystemProperties.get("ro.product.cpu.abi2", "unknown")).append("\n");
					sb.append("device=").append(android.os.SystemProperties.get("ro.product.device", "unknown")).append("\n");
					sb.append("display=").append(android.os.SystemProperties.get("ro.build.display.id", "unknown")).append("\n");
					sb.append("fingerprint=").append(android.os.SystemProperties.get("ro.build.fingerprint", "unknown")).append("\n");
					sb.append("hardware=").append(android.os.SystemProperties.get("ro.hardware", "unknown")).append("\n");
					sb.append("host=").append(android.os.SystemProperties.get("ro.build.host", "unknown")).append("\n");
					sb.append("id=").append(android.os.SystemProperties.get("ro.build.id", "unknown")).append("\n");
					sb.append("manufacturer=").append(android.os.SystemProperties.get("ro.product.manufacturer", "unknown")).append("\n");
					sb.append("model=").append(android.os.SystemProperties.get("ro.product.model", "unknown")).append("\n");
					sb.append("product=").append(android.os.SystemProperties.get("ro.product.name", "unknown")).append("\n");
					sb.append("radio=").append(android.os.SystemProperties.get("gsm.version.baseband", "unknown")).append("\n");
					sb.append("tags=").append(android.os.SystemProperties.get("ro.build.tags", "unknown")).append("\n");
					sb.append("type=").append(android.os.SystemProperties.get("ro.build.type", "unknown")).append("\n");
					sb.append("user=").append(android.os.SystemProperties.get("ro.build.user", "unknown")).append("\n");
					sb.append("codename=").append(android.os.SystemProperties.get("ro.build.version.codename", "unknown")).append("\n");
					sb.append("incremental=").append(android.os.SystemProperties.get("ro.build.version.incremental", "unknown")).append("\n");
					sb.append("release=").append(android.os.SystemProperties.get("ro.build.version.release", "unknown")).append("\n");
					sb.append("sdk=").append(android.os.SystemProperties.get("ro.build.version.sdk", "unknown"));
					fw.write(sb.toString());
					fw.write("\n\n----exception localized message----\n");
					// May be null, in which case this section is left empty.
					s = ex.getLocalizedMessage();
					if (s != null)
						fw.write(s);
					fw.write("\n\n----exception stack trace----\n");
					final PrintWriter pw = new PrintWriter(fw);
					if (pw != null) {
						Throwable c = ex;
						while(c != null) {
							c.printStackTrace(pw);
							c = c.getCause();
						}
						pw.close();
					}
					fw.close();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * False until register has read the application flags, since mAppFlags starts at 0.
	 */
	public boolean isDebug() {
		return (mAppFlags&ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	/**
	 * Lists only names starting with "crash_" and builds their paths from mCrashLogPath. Returns
	 * null, not an empty array, when the folder is missing or no file matches.
	 */
	public File[] getCrashLogs() {
		final File dir = new File(mCrashLogPath);
		if (dir != null && dir.exists()) {
			final String[] fnames = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("crash_");
				}
			});
			if (fnames != null && fnames.length != 0) {
				// newest first
				Arrays.sort(fnames, new Comparator() {
					public int compare(Object object1, Object object2) {
						String s1 = (String) object1;
						String s2 = (String) object2;
						return s2.compareTo(s1);
					}
				});
				File[] fs = new File[fnames.length];
				for (int i = 0; i < fnames.length; i++) {
					fs[i] = new File(mCrashLogPath + fnames[i]);
				}
				return fs;
			}
		}
		return null;
	}

	/**
	 * Writes the report first, then closes the camera with any Throwable ignored, so the previous
	 * handler is still reached even if closing fails. With no previous handler, nothing more is
	 * done here.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		outputCrashLog(ex);
		try {
			CameraManager.close();
		}
		catch (Throwable t) {
		}
		if (mOldHandler != null)
			mOldHandler.uncaughtException(thread, ex);
	}

}
