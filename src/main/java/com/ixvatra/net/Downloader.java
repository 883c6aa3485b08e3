/*
 * Fetches one URL into a file over a URLConnection, with browser-like headers, an optional Referer
 * and gzip unpacking. The int-returning download does the work and reports each stage through an
 * optional callback, each time as a fresh copy of one map, ending with status FINISH and "ret".
 * The boolean overloads wrap it and treat any non-negative code as success. Any error code deletes
 * the output file, and interrupting the calling thread mid-read deletes it and throws
 * InterruptedException. Only the constructors taking a path or File set the output file that
 * download writes to.
 */
package com.ixvatra.net;

import com.ixvatra.utils.FileUtils;
import com.ixvatra.utils.KpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Downloader {

	/**
	 * ERROR_OK is the only non-negative code, so ">= 0" in the boolean overloads means success.
	 */
	public static final int ERROR_OK = 0;
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_CONNECT_FAILED = -2;
	public static final int ERROR_READ = -3;
	public static final int ERROR_WRITE = -4;
	public static final int ERROR_BAD_CONTENT_LENGTH = -5;
	public static final int ERROR_NET_ERROR = -6;
	
	public static final int STATUS_READY = 1;
	public static final int STATUS_CONNECTING = 2;
	public static final int STATUS_DOWNLOADING = 3;
	public static final int STATUS_FINISH = 5;

	private String mURL;
	private String mRef;
	private File mOutFile;

	public Downloader(String url) {
		this.mURL = url;
	}

	public Downloader(String url, String ref) {
		this.mURL = url;
		this.mRef = ref;
	}

	public Downloader(String url, String ref, String path) {
		this.mURL = url;
		this.mRef = ref;
		this.mOutFile = new File(path);
	}
	
	public Downloader(String url, String ref, File outFile) {
		this.mURL = url;
		this.mRef = ref;
		this.mOutFile = outFile;
	}

	public boolean download() {
		try {
			return download(null, null) >= 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike the no-argument form, also turns runtime exceptions from the callback or connection
	 * code into false.
	 */
	public boolean download(KpCallback callback) {
		try {
			return download(callback, null) >= 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * When _content_length is given it must equal the reported length, which is -1 for gzip; for
	 * example, expecting 2048 when the server says 4096 returns ERROR_BAD_CONTENT_LENGTH without
	 * reading the body.
	 */
	public int download(KpCallback callback, Integer _content_length) throws InterruptedException {
		int result = ERROR_OK;
		FileOutputStream fos = null;
		InputStream is = null;
		byte[] buff = null;
		Map<String, Object> callback_params = null;
		if (callback != null) {
			callback_params = new HashMap<String, Object>();
			callback_params.put("url", mURL);
			callback_params.put("ref", mRef);
			callback_params.put("path", mOutFile.getPath());
			callback_params.put("status", STATUS_READY);
			// Each call gets its own copy: a callback may run later on another thread, after this
			// map has moved on.
			callback.doCall(new HashMap<String, Object>(callback_params));
		}
		try {
			URLConnection conn = NetworkUtils.openConnection(mURL);
			conn.setConnectTimeout(10000);
			conn.addRequestProperty("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
			conn.addRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.addRequestProperty("Accept-Language", "zh-cn,zh;q=0.5");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:5.0) Gecko/20100101 Firefox/5.0");
			if (mRef != null) {
				conn.addRequestProperty("Referer", mRef);
			}
			if (callback != null) {
				callback_params.put("status", STATUS_CONNECTING);
				callback.doCall(new HashMap<String, Object>(callback_params));
			}
			conn.connect();

			// Opened before the body is read, so every later failure leaves a file that the
			// cleanup below removes.
			fos = new FileOutputStream(mOutFile);
			buff = new byte[1024];

			String value = conn.getContentEncoding();
			if (value != null && value.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(conn.getInputStream());
			} else {
				is = conn.getInputStream();
			}

			int recv_length = 0;
			// A gzip body's length is the compressed one, so the unpacked length is unknown.
			int content_length = is instanceof GZIPInputStream ? -1 : conn.getContentLength();

			if (_content_length != null && _content_length.intValue() != content_length) {
				result = ERROR_BAD_CONTENT_LENGTH;
			} else {
				int count = 1;
				boolean finished = false;
				Thread t = Thread.currentThread();
				// Ends on end of stream, on reaching content_length or on interrupt; for example,
				// 3000 bytes read 1024 at a time finishes after the third write.
				while (!t.isInterrupted()) {
					if ((count = is.read(buff)) > 0) {
						fos.write(buff, 0, count);
						recv_length += count;
						if (callback != null) {
							callback_params.put("recv_length", recv_length);
							callback_params.put("content_length", content_length);
							callback_params.put("status", STATUS_DOWNLOADING);
							callback.doCall(new HashMap<String, Object>(callback_params));
						}
						if (content_length != -1 && recv_length >= content_length) {
							finished = true;
							break;
						}
					} else {
						finished = true;
						break;
					}
				}
				// the loop only ends without finishing when the thread was interrupted
				if (!finished) {
					FileUtils.closeSilently(fos);
					FileUtils.closeSilently(is);
					mOutFile.delete();
					throw new InterruptedException();
				} else {
					// For example, a reported 5000 bytes with the stream ending at 4000 gives
					// ERROR_READ.
					if (content_length != recv_length && content_length != -1) {
						result = ERROR_READ;
					}
				}
			}
		} catch (IOException e) {
			// An IOException after some bytes were written also lands here; the streams are closed
			// below and the partial file deleted.
			result = ERROR_NET_ERROR;
			e.printStackTrace();
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		buff = null;
		if (result != ERROR_OK) {
			mOutFile.delete();
		}
		// Not sent on interrupt, which throws before reaching this point.
		if (callback != null) {
			callback_params.put("ret", result);
			callback_params.put("status", STATUS_FINISH);
			callback.doCall(new HashMap<String, Object>(callback_params));
		}
		return result;
	}
}
