/*
 * Sends statistics hits as HTTP GET requests from a single background thread, without waiting for
 * them to finish. Each report method builds a map of query parameters and queues it on WorkThread.
 * The thread drains the queue in FIFO order and appends each map to a base URL that startup builds
 * from the device id, version and product id. It then reads and discards the response. Reports
 * belong between startup and shutdown; shutdown interrupts the thread and waits for it to exit.
 */
package com.ixvatra.report;

import android.net.Uri;

import com.ixvatra.net.NetworkUtils;
import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.source.KpSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportManager 
{
	private final static String REPORT_URL = "http://stat.report.example/androidstat.html";
	
	private static ReportManager mInstance = new ReportManager();
	
	private String mReportURL;
	private WorkThread mWorkThread;

	private ReportManager() {
	}
	
	public static ReportManager getInstance() {
		return mInstance;
	}
	
	public void startup()
	{
		// startup must run before any report call, since those use mWorkThread and mReportURL. A
		// task then becomes, e.g.,
		// "...androidstat.html?imei=123&ver=1.6.0.2001&pid=&action=open&param=x".
		mReportURL = String.format("%s?imei=%s&ver=%s&pid=%s", REPORT_URL, IxvatraPai.mIMei, 
				IxvatraPai.mVersion, IxvatraPai.mProductId);
		mWorkThread = new WorkThread();
		mWorkThread.start();
	}
	
	public void shutdown()
	{
		// quit blocks until run returns, and run first sends every report still queued, so
		// shutdown can wait for several network requests.
		mWorkThread.quit();
		mWorkThread = null;
	}
	
	public void reportOpen(String param)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "open");
		params.put("param", param);
		mWorkThread.add(params);
	}
	
	public void reportTest(String param)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "test");
		params.put("param", param);
		mWorkThread.add(params);
	}
	
	public void reportShared(List<KpSource.ID> successedIds, List<KpSource.ID> failedIds)
	{
		Map<String, String> params = new HashMap<String, String>();
		
		// succeed ids
		StringBuilder sb = new StringBuilder();
		// Names are joined with commas: ids A and B give "A,B". An empty list still sends the key,
		// with an empty value.
		for (KpSource.ID id : successedIds) {
			if (sb.length()!=0) {
				sb.append(",");
			}
			sb.append(id.name());
		}
		params.put("successedIds", sb.toString());
		
		// fail ids
		sb = new StringBuilder();
		for (KpSource.ID id : failedIds) {
			if (sb.length()!=0) {
				sb.append(",");
			}
			sb.append(id.name());
		}
		params.put("failedIds", sb.toString());
		
		params.put("action", "share");
		mWorkThread.add(params);
	}
	
	public void reportInstall()
	{
		Map<String, String> params = new HashMap<String, String>();
		// Install reports carry only the action and no param.
		params.put("action", "install");
		mWorkThread.add(params);
	}
	
	private void doReport(String url)
	{
		InputStream is = null;
		try {
			URLConnection conn = NetworkUtils.openConnection(url);
			// Connecting and each read can block for up to 10 s, and every queued report waits
			// behind the one in progress.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.addRequestProperty("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
			conn.addRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.addRequestProperty("Accept-Language", "zh-cn,zh;q=0.5");
			conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:5.0) Gecko/20100101 Firefox/5.0");
			conn.connect();
			is = conn.getInputStream();
			// The body is read to its end and thrown away; only the request itself matters.
			while (-1 != is.read()) {}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (is!=null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class WorkThread extends Thread
	{
		/**
		 * Shared by callers of add and the worker and guarded by its own monitor, while waiting
		 * and waking use the thread object's monitor.
		 */
		private List<Map<String, String>> mTasks = new ArrayList<Map<String, String>>();
		
		
		public WorkThread() 
		{
		}
		
		public void add(Map<String, String> params)
		{
			synchronized (mTasks) {
				mTasks.add(params);
			}
			synchronized (this) {
				notify();
			}
		}
		
		private String makeURL(Map<String, String> item)
		{
			// The base URL already has a "?" query, so each entry is added with "&". Keys and
			// values are encoded: {param=a b} adds "&param=a%20b". A null value gives "key=" with
			// nothing after it. HashMap order decides the order of parameters.
			StringBuilder sb = new StringBuilder(mReportURL);
			
			for (String key : item.keySet()) {
				sb.append("&");
				sb.append(Uri.encode(key));
				sb.append("=");
				String s = item.get(key);
				if (s!=null) {
					sb.append(Uri.encode(s));
				}
			}
			
			return sb.toString();
		}
		
		private Map<String, String> popTask()
		{
			Map<String, String> result = null;
			synchronized (mTasks) {
				// Takes the oldest entry, so reports go out in the order they were added.
				if (mTasks.size()!=0) {
					result = mTasks.get(0);
					mTasks.remove(0);
				}
			}
			return result;
		}
		
		@Override
		public void run()
		{
			// The interrupt flag is checked only here, so a drain that has already started runs
			// until the queue is empty.
			while (!isInterrupted()) {
				
				Map<String, String> item = null;
				
				while ((item=popTask())!=null) {
					String url = makeURL(item);
					if (url!=null) {
						doReport(url);
					}
				}

				synchronized (this) {
					try {
						// add() notifies under this lock, so a report queued after the drain is seen
						// here or wakes the wait.
						if (mTasks.isEmpty())
							wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						// keep the interrupt flag so the loop ends
						interrupt();
					}
				}
			}
		}
		
		public void quit()
		{
			try {
				// join waits in the calling thread; if that thread is interrupted, the wait ends
				// early and only a stack trace is printed.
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
	
	
	
}
