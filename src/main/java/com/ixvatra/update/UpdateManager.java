/*
 * Fetches an update manifest XML, turns each file element into a map of string fields, filters the
 * entries, and later downloads each accepted file, checks its MD5 and installs it as an APK. query
 * and update each start a worker thread only when the shared static mStatus is idle, set it to
 * their own state, and the worker sets it back to idle when done. Results reach the caller through
 * KpCallback.doCall as maps. query sends one map with "ret" and, on success, "fileList". update
 * sends one map per entry with "updateItem" and "ret", and it expects a list shaped like that
 * fileList.
 */
package com.ixvatra.update;

import android.content.Context;
import android.util.Xml;

import com.ixvatra.net.Downloader;
import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.R;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.FileUtils;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateManager {

	public static final int ERROR_OK = 0;
	public static final int ERROR_DOWNLOAD_FAILED = -1;
	public static final int ERROR_MATCH_MD5_FAILED = -3;
	public static final int ERROR_UPDATE_FAILED = -4;

	public static int STATUS_IDEL = 0;
	public static int STATUS_QUERY = 1;
	public static int STATUS_UPDATE = 2;

	private static final String mUpdateXmlPath = "/sdcard/keniupai/keniupai_update.xml";
	private static int mStatus = STATUS_IDEL;
	/**
	 * Eagerly created single instance; the private constructor means getInstance is the only way
	 * to obtain it.
	 */
	private static UpdateManager mInstance = new UpdateManager();

	private UpdateManager() {
	}
	
	private class QueryThread extends Thread {
		private KpCallback mCallback;
		
		public QueryThread(KpCallback callback) {
			mCallback = callback;
		}
		
		public void run() {
			File outFile = new File(mUpdateXmlPath);
			Downloader downloader;
			Map<String, Object> result;
			result = new HashMap<String, Object>();
			
			// Removes the manifest left by an earlier query before downloading the new one into
			// the same path.
			outFile.delete();
			downloader = new Downloader(ConfigManager.getUpdateXmlUrl(), null, outFile);
			if (downloader.download()) {
				List<Map<String, String>> fileList = new ArrayList<Map<String, String>>();
				// Result codes are -2 when parsing throws, 1 when parsing worked but no entry
				// passed doChecker, and ERROR_OK with the list otherwise.
				if (doParser(mUpdateXmlPath, fileList)) {
					if (fileList.size() != 0) {
						result.put("fileList", fileList);
						result.put("ret", ERROR_OK);
					} else
						result.put("ret", 1);
				} else
					result.put("ret", -2);
			} else
				result.put("ret", ERROR_DOWNLOAD_FAILED);
			
			// Status goes back to idle before the callback runs, so the callback can call update
			// straight away without being ignored.
			mStatus = STATUS_IDEL;
			mCallback.doCall(result);
		}
	}
	
	private class UpdateThread extends Thread {
		private Context mContext;
		private KpCallback mCallback;
		private List<Map<String, String>> mFileList;
		
		public UpdateThread(Context context, KpCallback callback, List<Map<String, String>> fileList) {
			mContext = context;
			mCallback = callback;
			mFileList = fileList;
		}
		
		public void run() {
			for (Map<String, String> file : mFileList) {
				// quit sets the interrupt flag, so the remaining entries are skipped and get no
				// callback.
				if (isInterrupted()) {
					break;
				}
				
				Map<String, Object> param = new HashMap<String, Object>();
				boolean canUpdate = false;
				param.put("updateItem", file);
				
				try {
					// A file already on disk whose MD5 matches the manifest is installed without
					// downloading it again.
					if (isDownload(file)) {
						canUpdate = true;
					} else {
						String url = file.get("url");
						String path = getDownloadPath(file);
						Integer size = Integer.valueOf(file.get("size"));
						Downloader downloader = new Downloader(url, null, path);
						int ret = downloader.download(mCallback, size);
						// A non-negative download result still needs a fresh hash; a mismatch
						// reports ERROR_MATCH_MD5_FAILED and skips the install.
						if (ret >= 0) {
							if (isDownload(file))
								canUpdate = true;
							else
								param.put("ret", ERROR_MATCH_MD5_FAILED);
						} else
							param.put("ret", ERROR_DOWNLOAD_FAILED);
					}
					if (canUpdate) {
						if (doUpdate(mContext, file)) 
							param.put("ret", ERROR_OK);
						else
							param.put("ret", ERROR_UPDATE_FAILED);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					param.put("ret", ERROR_DOWNLOAD_FAILED);
				}
				// Exactly one callback per entry processed, whatever the outcome.
				mCallback.doCall(param);
			}
			mStatus = STATUS_IDEL;
		}
		
		/**
		 * Interrupts the worker, wakes anything waiting on this thread's monitor, then blocks in
		 * join until run returns.
		 */
		public void quit() {
			try {
				interrupt();
				synchronized (this) {
					notify();
				}
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static UpdateManager getInstance() {
		return mInstance;
	}

	public void startup() {

	}
	
	public void shutdown() {

	}

	public int getStatus() {
		return mStatus;
	}
	
	/**
	 * Only types 1 and 2 have a display name; any other type yields null.
	 */
	public static String getUpdateTypeName(Context context, int type) {
		String name = null;
		switch(type) {
		case 1:
			name = context.getString(R.string.update_file_type1);
			break;
		case 2:
			name = context.getString(R.string.update_file_type2);
			break;
		default:
			break;
		}
		return name;
	}

	public void query(KpCallback callback) {
		QueryThread thread;
		// A call made while a query or update is running is silently dropped, and its callback is
		// never invoked.
		if (mStatus == STATUS_IDEL) {
			mStatus = STATUS_QUERY;
			
			thread = new QueryThread(callback);
			thread.start();
		}
	}

	public void update(Context context, KpCallback callback, List<Map<String, String>> fileList) {
		UpdateThread thread;
		if (mStatus == STATUS_IDEL) {
			mStatus = STATUS_UPDATE;
			
			thread = new UpdateThread(context, callback, fileList);
			thread.start();
		}
	}
	
	/**
	 * 解析升级配置xml文件
	 */
	private boolean doParser(String path, List<Map<String, String>> fileList) {
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(path);
			parser.setInput(fin, null);
			Map<String, String> file = null;
			int STATUS = 0, STATUS_NORMAL = 0, STATUS_START = 1;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (STATUS == STATUS_NORMAL) {
						if (parser.getName().equals("file")) {
							STATUS = STATUS_START;
							file = new HashMap<String, String>();
						}
					} else if (STATUS == STATUS_START) {
						String tag = parser.getName();
						String text = parser.nextText().trim();
						file.put(tag, text);
					}
					break;
				case XmlPullParser.END_TAG:
					if (STATUS == STATUS_NORMAL)
						break;
					else if (STATUS == STATUS_START) {
						if (parser.getName().equals("file")) {
							STATUS = STATUS_NORMAL;
							// Entries that fail doChecker are dropped without any error.
							if (doChecker(file))
								fileList.add(file);
							file = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			FileUtils.closeSilently(fin);
		}
		// Returns true even when the document held no file elements, which leaves fileList empty.
		return true;
	}

	/**
	 * 检查文件升级条目信息是否完整正确
	 */
	private boolean doChecker(Map<String, String> file) {
		// Every required field must be present: a valid http url, an MD5 string, a name, a size
		// and a ver. type must parse as an integer.
		String url = file.get("url");
		if (!Utils.isVaildHttp(url))
			return false;

		String md5 = file.get("md5");
		if (!Utils.isVaildMD5(md5))
			return false;

		String name = file.get("name");
		if (Utils.isEmpty(name))
			return false;
		// Rejects a name that resolves outside the download folder, such as "../x.apk".
		if (!isInDownloadDir(name))
			return false;
		
		String size = file.get("size");
		if (Utils.isEmpty(size))
			return false;
		
		String ver = file.get("ver");
		if (Utils.isEmpty(ver))
			return false;
		
		String s_type = file.get("type");
		int type;
		try {
			type = Integer.valueOf(s_type);
		} catch (NumberFormatException e) {
			return false;
		}
		
		switch(type) {
		case 1:
			String cur_ver = IxvatraPai.mVersion;
			// The entry must be newer than the running version. If both bounds are given, the
			// running version must lie within min_ver..max_ver. For example, running 1.5 with
			// max_ver 1.2 is rejected, and a missing bound skips the range test.
			if (Utils.CmpVersion(ver, cur_ver) > 0) {
				String max_ver = file.get("max_ver");
				String min_ver = file.get("min_ver");
				if (Utils.isEmpty(max_ver) || Utils.isEmpty(min_ver))
					return true;
				if (Utils.CmpVersion(cur_ver, max_ver) > 0 || Utils.CmpVersion(cur_ver, min_ver) < 0)
					return false;
				return true;
			} else
				return false;
		// Only type 1 entries are ever accepted.
		default:
			return false;
		}
	}

	/**
	 * 执行升级
	 */
	private boolean doUpdate(Context context, Map<String, String> file) {
		int type = Integer.valueOf(file.get("type"));
		String path = "/sdcard/keniupai/" + file.get("name");
		boolean ret = false;
		
		// Only type 1 is installed. The result is true once installApk has been called, not once
		// installation has finished.
		if (type == 1) {
			Utils.installApk(context, path);
			ret = true;
		}
		
		return ret;
	}

	/**
	 * 检查升级文件是否已经从服务器下载到本地
	 */
	private boolean isDownload(Map<String, String> file) {
		String path = getDownloadPath(file);
		File downloadFile = new File(path);
		if (downloadFile.exists()) {
			// A null hash, which covers failures inside calcFileMD5, counts as not downloaded.
			byte[] fileMD5 = FileUtils.calcFileMD5(new File(path));
			if (fileMD5 != null) {
				String s_fileMD5 = Utils.toHexString(fileMD5);
				if (s_fileMD5.equalsIgnoreCase(file.get("md5")))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取文件下载路径
	 */
	private String getDownloadPath(Map<String, String> file) {
		// Builds the same path that doUpdate installs from, so the checked file and the installed
		// file match.
		return "/sdcard/keniupai/" + file.get("name");
	}

	private boolean isInDownloadDir(String name) {
		try {
			// The trailing separator stops a sibling path like "/sdcard/keniupaiX" from passing
			// the prefix test, and any IOException rejects the name.
			String base = new File("/sdcard/keniupai").getCanonicalPath() + File.separator;
			String target = new File("/sdcard/keniupai/" + name).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
}
