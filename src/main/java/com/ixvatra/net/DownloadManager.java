/*
 * Runs file downloads on a fixed pool of worker threads that share one list of Task entries keyed
 * by URL. addTask merges requests for the same URL, queues new ones as idle and wakes every
 * worker. Each worker claims an idle task by switching it to downloading under the task's lock,
 * downloads it with Downloader, records the outcome and time, then calls and clears the waiting
 * callbacks. startup must run before addTask or getTask, since it creates the list and the
 * threads. Tasks are never removed, so a finished task answers later requests for its URL at once.
 */
package com.ixvatra.net;

import com.ixvatra.utils.KpCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

	/**
	 * Order matters: addTask treats any status up to DOWNLOADING as still pending.
	 */
	public static final int TASK_STATUS_IDEL = 0;
	public static final int TASK_STATUS_DOWNLOADING = 1;
	public static final int TASK_STATUS_SUCCESSED = 2;
	public static final int TASK_STATUS_FAILED = 3;

	private static DownloadManager mInstance = new DownloadManager();

	private WorkThread[] mThreads;
	private ArrayList<Task> mTasks;

	public static DownloadManager getInstance() {
		return mInstance;
	}

	private DownloadManager() {
	}

	public void startup(int thread_count) {
		mTasks = new ArrayList<Task>();
		mThreads = new WorkThread[thread_count];
		for (int i = 0; i < thread_count; i++) {
			mThreads[i] = new WorkThread();
			mThreads[i].start();
		}
	}

	/**
	 * Interrupts and joins each worker in turn; startup must run again before addTask, since
	 * mThreads is null afterwards.
	 */
	public void shutdown() {
		for (WorkThread t : mThreads) {
			t.quit();
		}
		mThreads = null;
	}

	public void clean() {
	}

	/**
	 * A pending task gets the callback appended. A failed task with fewer than 3 failures and its
	 * last try over 10 s ago is reset to idle for a retry; for example, two failures and the last
	 * 15 s ago retries. Any other finished task answers at once on the caller's thread.
	 */
	public void addTask(String url, String ref, String path, KpCallback callback) {
		Task t;
		synchronized (mTasks) {
			// Lookup and add share one lock, so two callers cannot both add the same URL; a new
			// task leaves t null and skips the branch below.
			t = getTask(url);
			if (t == null)
				mTasks.add(new Task(url, ref, path, callback));
		}
		if (t != null) {
			synchronized (t) {
				if (t.status <= TASK_STATUS_DOWNLOADING) {
					t.callbacks.add(callback);
				} else {
					if (t.status == TASK_STATUS_FAILED) {
						if (t.failed_count < 3 && t.time + 1000 * 10 < System.currentTimeMillis()) {
							// retry the failed task; the caller is notified when it finishes
							t.callbacks.add(callback);
							t.status = TASK_STATUS_IDEL;
						} else {
							Map<String, Object> result = new HashMap<String, Object>();
							result.put("path", t.path);
							result.put("status", t.status);
							result.put("url", t.url);
							callback.doCall(result);
						}
					} else {
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("path", t.path);
						result.put("status", t.status);
						result.put("url", t.url);
						callback.doCall(result);
					}
				}
			}
		}

		// Every worker is woken, but only one can claim a task, since getTask rechecks its status
		// under the task lock.
		synchronized (mThreads) {
			for (WorkThread thread : mThreads) {
				synchronized (thread) {
					thread.notify();
				}
			}
		}
	}

	public Task getTask(String url) {
		synchronized (mTasks) {
			for (Task t : mTasks) {
				if (t.url.equals(url)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Moves the first task found in old_status to new_status and returns it, or null; the second
	 * check is needed because addTask changes status under the task lock alone.
	 */
	public Task getTask(int old_status, int new_status) {
		synchronized (mTasks) {
			for (Task t : mTasks) {
				if (t.status == old_status) {
					synchronized (t) {
						if (t.status == old_status) {
							t.status = new_status;
						} else {
							continue;
						}
					}
					return t;
				}
			}
		}
		return null;
	}

	class WorkThread extends Thread {

		public void run() {
			while (!this.isInterrupted()) {
				Task t = getTask(TASK_STATUS_IDEL, TASK_STATUS_DOWNLOADING);
				// Drains every idle task before sleeping.
				while (t != null) {
					File file = new File(t.path);
					Downloader dl = new Downloader(t.url, t.ref, file);
					// False on a network error, a length mismatch or an interrupt; the file is
					// deleted below too.
					boolean download_successed = dl.download(null);
					synchronized (t) {
						t.time = System.currentTimeMillis();
						if (download_successed) {
							t.status = TASK_STATUS_SUCCESSED;
						} else {
							t.status = TASK_STATUS_FAILED;
							t.failed_count++;
							file.delete();
						}
						
					}
					// Callbacks run on this worker while it holds the task lock, so addTask for
					// the same URL waits until they finish.
					synchronized (t) {
						Map<String, Object> result = new HashMap<String, Object>();
						result.put("path", t.path);
						result.put("status", t.status);
						result.put("url", t.url);
						for (KpCallback callback : t.callbacks) {
							callback.doCall(result);
						}
						t.callbacks.clear();
					}
					t = getTask(TASK_STATUS_IDEL, TASK_STATUS_DOWNLOADING);
				}
				// Sleeps up to 1 s, or less when addTask or quit notifies.
				synchronized (this) {
				try {
					this.wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// keep the interrupt flag so the loop ends
					interrupt();
				}
				}
			}
		}

		/**
		 * The notify ends the wait at once; join blocks the caller until the worker's current
		 * download stops, which Downloader does on interrupt.
		 */
		public void quit() {
			try {
				this.interrupt();
				synchronized (this) {
					this.notify();
				}
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	public static class Task {
		int status;
		String url;
		String ref;
		String path;
		int failed_count;
		/**
		 * When the last attempt finished, checked by the 10 s retry gap.
		 */
		long time;
		ArrayList<KpCallback> callbacks;

		public Task(String _url, String _ref, String _path, KpCallback _callback) {
			url = _url;
			ref = _ref;
			path = _path;
			callbacks = new ArrayList<KpCallback>();
			callbacks.add(_callback);
			status = TASK_STATUS_IDEL;
		}
	}
}
