/*
 * Runs one background worker thread per source, each with its own task queue. The public request
 * methods pack their arguments into a map, and addTask routes it to one source's thread, to the
 * current source or to every started thread. The worker calls the source, writes "ret" and
 * "last_err" into the map and hands it to the callback. startup must run before getSource or any
 * request, since it allocates the thread array and restores the saved current source from the
 * "source" preferences; shutdown stops and joins the started threads. Per-source account strings
 * live in the same preferences and are handed to the source when its thread starts or when saved.
 */
package com.ixvatra.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.R;
import com.ixvatra.source.KpSource.ID;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceManager {
	/**
	 * Broadcast actions. Login carries extras "id" and "ret", logout carries "id", and an account
	 * change carries the ID enum as "id".
	 */
	public static final String ACTION_LOGIN			= "com.ixvatra.pai.action.LOGIN";
	public static final String ACTION_LOGOUT		= "com.ixvatra.pai.action.LOGOUT";
	public static final String ACTION_ACCOUT_CHANGED= "com.ixvatra.pai.action.ACCOUT_CHANGED";
	
	/**
	 * Task lifecycle: waiting when queued, working once a worker claims it in getTask, and finish
	 * after exec, after which run removes it from the queue.
	 */
	private static final int TASK_STATUS_WAITING = 0;
	private static final int TASK_STATUS_WORKING = 1;
	private static final int TASK_STATUS_FINISH	 = 2;

	private static final ID[] mNeedAccoutSourceIds = { 
							ID.SINA_WEIBO,
							ID.RENREN_SNS,
							ID.QQ_WEIBO };

	private static SourceManager mInstance = new SourceManager();
	public static SourceManager getInstance() {
		return mInstance;
	}
	private SourceManager() { }

	enum TaskID {
		login,				// 登陆
		logout,				// 退出
		getNews,			// 获取新闻
		getComments,		// 获取评论
		getMentions,		// 获取提到我的
		submbitNews,		// 提交新闻
		submbitComment,		// 提交评论
		search,				// 搜索
		refreshContent,		// 刷新内容数据
	}

	static class Task {
		TaskID				id;
		Map<String, Object>	params;
		KpCallback			callback;
		int					status;

		public Task(TaskID _id, Map<String, Object> _params, KpCallback _callback) {
			id			= _id;
			params		= _params;
			callback	= _callback;
			status		= TASK_STATUS_WAITING;
		}
	}

	/**
	 * Owns one KpSource. mTasks is guarded by its own monitor, while wake-ups use the thread
	 * object's monitor, so queueing and signalling take two separate locks.
	 */
	class WorkThread extends Thread {
		private KpSource mSource;
		private ArrayList<Task> mTasks;

		public WorkThread(KpSource source) {
			mSource = source;
			mTasks = new ArrayList<Task>();
		}

		/**
		 * notify wakes the wait(1000) in run. If the worker is busy rather than waiting, it still
		 * finds the task on its next pass, or at the latest after the one-second timeout.
		 */
		public void addTask(TaskID idTask, Map<String, Object> params, KpCallback callback) {
			synchronized (mTasks) {
				Task task = new Task(idTask, params, callback);
				mTasks.add(task);
			}
			synchronized (this) {
				this.notify();
			}
		}

		/**
		 * Finds the first task in insertion order with old_status and moves it to new_status under
		 * the queue lock, so tasks run FIFO and a task is never handed out twice.
		 */
		private Task getTask(int old_status, int new_status) {
			synchronized (mTasks) {
				for (Task task : mTasks) {
					if (task.status == old_status) {
						task.status = new_status;
						return task;
					}
				}
			}
			return null;
		}

		private void remove(Task task) {
			synchronized (mTasks) {
				mTasks.remove(task);
			}
		}

		private void exec(Task task) {
        	// When the caller supplied params, results are written into that same map, so the
        	// callback receives its inputs plus "ret" and "last_err". With ID.ALL, every thread gets
        	// its own copy of the map, with the same callback.
        	Map<String, Object> result = task.params;
        	if (result == null) {
        		result = new HashMap<String, Object>();
        	}

			// Every task except login and logout first checks isLogined. When not logged in, "ret"
			// is null (false for refreshContent) and "last_err" is ERROR_NO_LOGIN.
			switch(task.id) {
			case login:
				{
					int nRet = mSource.login();
					result.put("ret", nRet);
					
					Intent intent = new Intent(ACTION_LOGIN);
					intent.putExtra("id", mSource.getId());
					intent.putExtra("ret", nRet);
					IxvatraPai.getContext().sendBroadcast(intent);
				}
				break;
			case logout:
				{
					if (mSource.isLogined()) {
						mSource.logout();
						Intent intent = new Intent(ACTION_LOGOUT);
						intent.putExtra("id", mSource.getId());
						IxvatraPai.getContext().sendBroadcast(intent);
					}
					else {
						result.put("ret", null);
						// ERROR_NO_LOGIN marks "not logged in" in every branch below. This branch
						// sets no "ret" on a successful logout.
						result.put("last_err", KpSource.ERROR_NO_LOGIN);
					}
				}
				break;
			case getNews:
				{
					if (mSource.isLogined()) {
						// task.params is dereferenced here without a null check; the public
						// request methods always build a map for these task ids and pass null only
						// for login and logout.
						KpPage page = (KpPage) task.params.get("page");
						List<KpContent> list = mSource.getNews(page);
		        		result.put("ret", list);
					}
					else {
						result.put("ret", null);
						result.put("last_err", KpSource.ERROR_NO_LOGIN);
					}
				}
	        	break;
			case getComments:
				{
					if (mSource.isLogined()) {
						KpContent content = (KpContent) task.params.get("content");
						KpPage page = (KpPage) task.params.get("page");
						List<KpComment> list = mSource.getComments(content, page);
						result.put("ret", list);
					}
					else {
						result.put("ret", null);
						result.put("last_err", KpSource.ERROR_NO_LOGIN);
					}
				}
	        	break;
			case getMentions:
				{
					if (mSource.isLogined()) {
						KpPage page = (KpPage) task.params.get("page");
						List<KpContent> list = mSource.getMentions(page);
						result.put("ret", list);
					}
					else {
						result.put("ret", null);
						result.put("last_err", KpSource.ERROR_NO_LOGIN);
					}
				}
	        	break;
			case submbitNews:
				{
					if (mSource.isLogined()) {
						String news = (String) task.params.get("news");
						String photo = (String) task.params.get("photo");
						String newsId = (String) task.params.get("newsId");
						KpCallback progress = (KpCallback) task.params.get("progress");
						double[] location = (double[]) task.params.get("location");
						String sNewsId = mSource.submitNews(news, photo, newsId, location, progress);
		        		result.put("ret", sNewsId);
		        		result.put("last_err", mSource.getLastError());
					}
					else {
						result.put("ret", null);
						result.put("last_err", KpSource.ERROR_NO_LOGIN);
					}
				}
	        	break;
			case submbitComment:
				{
					if (mSource.isLogined()) {
						String comment = (String) task.params.get("comment");
						String newsId = (String) task.params.get("newsId");
						String commentId = (String) task.params.get("commentId");
						String sCommentId = mSource.submitComment(comment, newsId, commentId);
		        		result.put("ret", sCommentId);
					}
					else {
						result.put("ret", null);
						result.put("last_err", KpSource.ERROR_NO_LOGIN);
					}
				}
	        	break;
			case search:
				{
					if (mSource.isLogined()) {
						KpPage page = (KpPage) task.params.get("page");
						String word = (String) task.params.get("word");
						List<KpContent> list = mSource.search(word, page);
						result.put("ret", list);
					}
					else {
						result.put("ret", null);
						result.put("last_err", KpSource.ERROR_NO_LOGIN);
					}
				}
	        	break;
			case refreshContent:
				{
					if (mSource.isLogined()) {
						KpContent content = (KpContent) task.params.get("content");
						boolean ret = content.refresh();
						result.put("ret", ret);
					}
					else {
						result.put("ret", false);
						result.put("last_err", KpSource.ERROR_NO_LOGIN);
					}
				}
	        	break;
			}
			// The status is marked finished before the callback runs, so the callback sees a
			// completed task; removal from the queue happens afterwards in run.
			task.status = TASK_STATUS_FINISH;
        	if (task.callback != null) {
        		task.callback.doCall(result);
        	}
		}

		/**
		 * Loads the saved account into the source once, then loops: it drains every waiting task
		 * in order and then sleeps until notified or for up to 1000 ms.
		 */
		public void run() {
			// readAccout goes through getSource, which locks mWorkThreads. When this thread was
			// started from getSource, that lock is held until the thread is stored in the array,
			// so this call blocks until then and gets the existing source back instead of creating
			// another.
			String[] v = readAccout(mSource.getId());
			if (v != null) {
				mSource.setAccout(v);
			}
			while(!isInterrupted()) {
				// 处理任务
				// 1. 检查是否有等待中得任务，有则执行
				// 2. 释放状态为完成中的任务
				// 3. 睡眠等待
				while(!isInterrupted()) {
					Task task = getTask(TASK_STATUS_WAITING, TASK_STATUS_WORKING);
					if (task != null) {
						exec(task);
						// 移除
						remove(task);
					}
					else {
						break;
					}
				}
				// 线程睡眠
				synchronized (this) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// keep the interrupt flag so the loop ends
						interrupt();
					}
				}
			}
	    }

		/**
		 * The interrupt makes run leave its loops, and notify cuts short a pending wait. join
		 * blocks until any task in progress has finished and run has returned.
		 */
		public void quit() {
			try {
				interrupt();
				synchronized(this) {
					notify();
				}
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private WorkThread[] mWorkThreads;
	private KpSource.ID mCurrentSource;

	/**
	 * Returns null for ids with no listed name, for example BAIDU, ALL or CURRENT.
	 */
	public static String getSourceName(ID id) {
    	Context context = IxvatraPai.getContext();
    	switch (id) {
    	case SINA_WEIBO: return context.getString(R.string.sina_weibo);
    	case RENREN_SNS: return context.getString(R.string.renren_sns);
    	case QQ_WEIBO:   return context.getString(R.string.qq_weibo);
    	}
    	return null;
	}

	/**
	 * The array has one slot per ID value, indexed by ordinal. Slots for ids that newSource cannot
	 * build stay null. A saved name that is not an ID constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public void startup() {
		mWorkThreads = new WorkThread[ID.values().length];

		SharedPreferences preferences = IxvatraPai.getContext().getSharedPreferences("source", Activity.MODE_PRIVATE);
		String current = preferences.getString("current", null);
		if (!Utils.isEmpty(current)) {
			mCurrentSource = ID.valueOf(current);
		}
	}

	/**
	 * After this, mWorkThreads is null, so getSource and addTask throw NullPointerException on
	 * their synchronized block until startup runs again.
	 */
	public void shutdown() {
		for (WorkThread thread : mWorkThreads) {
			if (thread != null) {
				thread.quit();
			}
		}
		
		mWorkThreads = null;
	}
	
	/**
	 * Returns the source of an already started thread. With create set, it builds the source and
	 * starts its worker under the array lock, so concurrent callers cannot start two threads for
	 * one id.
	 */
	public KpSource getSource(KpSource.ID id, boolean create) {
		KpSource source = null;
		
		synchronized(mWorkThreads) {
			int idx = id.ordinal();
			if (mWorkThreads[idx] != null) {
				source = mWorkThreads[idx].mSource;
			}
			else if(create) {
				source = newSource(id);
				if (source != null) {
					WorkThread thread = new WorkThread(source);
					thread.start();
					mWorkThreads[idx] = thread;
				}
			}
		}
		
		return source;
	}
	
	/**
	 * Only the four listed ids yield a source; any other id returns null.
	 */
	private KpSource newSource(ID id) {
		KpSource source = null;
		
		switch (id) {
		case SINA_WEIBO:
			source = new SinaWeibo();
			break;
		case RENREN_SNS:
			source = new RenrenSns();
			break;
		case QQ_WEIBO:
			source = new QQWeibo();
			break;
		case BAIDU:
			source = new BaiduSearch();
			break;
		default:
			assert(false);
			break;
		}
		
		return source;
	}
	
	/**
	 * Writes the preference only when the id differs from the current one.
	 */
	public void setCurrentSource(KpSource.ID id) {
		assert(id != KpSource.ID.ALL);
		assert(id != KpSource.ID.CURRENT);
		if (id != mCurrentSource) {
			mCurrentSource = id;
			SharedPreferences preferences = IxvatraPai.getContext().getSharedPreferences("source", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("current", mCurrentSource.name());
			editor.commit();
		}
	}
	
	public KpSource.ID getCurrentSource() {
		return mCurrentSource;
	}

	/**
	 * Keys are "<NAME>_v_count" and "<NAME>_v_<i>": for SINA_WEIBO with count 2 it reads
	 * SINA_WEIBO_v_0 and SINA_WEIBO_v_1. A count of 0 returns null. Calling this also starts the
	 * source's worker thread if none exists.
	 */
	public String[] readAccout(ID id) {
		KpSource source = getSource(id, true);
		if (source != null) {
			SharedPreferences preferences = IxvatraPai.getContext().getSharedPreferences("source", Activity.MODE_PRIVATE);
			int v_count = preferences.getInt(id.name() + "_v_count", 0);
			if (v_count != 0) {
				String[] v = new String[v_count];
				for (int i = 0; i < v_count; ++i) {
					v[i] = preferences.getString(id.name() + "_v_" + i, "");
				}
				return v;
			}
		}
		return null;
	}

	/**
	 * A null v stores count 0, so readAccout later returns null; older "_v_<i>" entries stay but
	 * are ignored. Returns false only when no source can be built for the id.
	 */
	public boolean saveAccout(KpSource.ID id, String[] v) {
		KpSource source = getSource(id, true);
		if (source != null) {
			SharedPreferences preferences = IxvatraPai.getContext().getSharedPreferences("source", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			if (v != null) {
				editor.putInt(id.name() + "_v_count", v.length);
				for (int i = 0; i < v.length; ++i) {
					editor.putString(id.name() + "_v_" + i, v[i]);
				}
			}
			else {
				editor.putInt(id.name() + "_v_count", 0);
			}
			source.setAccout(v);
			editor.commit();
			Intent intent = new Intent(ACTION_ACCOUT_CHANGED);
			intent.putExtra("id", id);
			IxvatraPai.getContext().sendBroadcast(intent);
			return true;
		}
		return false;
	}
	
	/**
	 * Each request is queued and returns at once. The callback later runs on that source's worker
	 * thread with the result map.
	 */
	public void login(ID idSource, KpCallback callback) {
		addTask(idSource, callback, TaskID.login, null);
	}
	public void logout(ID idSource, KpCallback callback) {
		addTask(idSource, callback, TaskID.logout, null);
	}
	public void getNews(ID idSource, KpCallback callback, KpPage page) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		addTask(idSource, callback, TaskID.getNews, params);
	}
	/**
	 * The target thread is taken from the content's own source rather than passed in.
	 */
	public void getComments(KpContent content, KpCallback callback, KpPage page) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		params.put("page", page);
		addTask(content.getSource().getId(), callback, TaskID.getComments, params);
	}
	public void getMentions(KpSource.ID idSource, KpCallback callback, KpPage page) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		addTask(idSource, callback, TaskID.getMentions, params);
	}
	public void submitNews(KpSource.ID idSource, KpCallback callback, String news, String photo, String newsId, double[] location, KpCallback progress) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("news", news);
		params.put("photo", photo);
		params.put("newsId", newsId);
		params.put("location", location);
		params.put("progress", progress);
		addTask(idSource, callback, TaskID.submbitNews, params);
	}
	public void submitComment(KpSource.ID idSource, KpCallback callback, String comment, String newsId, String commentId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("comment", comment);
		params.put("newsId", newsId);
		params.put("commentId", commentId);
		addTask(idSource, callback, TaskID.submbitComment, params);
	}
	public void search(ID idSource, KpCallback callback, String word, KpPage page) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("word", word);
		params.put("page", page);
		addTask(idSource, callback, TaskID.search, params);
	}
	/**
	 * When no refresh is needed, the callback runs immediately on the caller's thread with "ret"
	 * false and no "last_err".
	 */
	public void refreshContent(KpContent content, KpCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		if (content.isNeedRefresh()) {
			addTask(content.getSource().getId(), callback, TaskID.refreshContent, params);
		}
		else {
			params.put("ret", false);
			callback.doCall(params);
		}
	}

	/**
	 * CURRENT is resolved to the saved current source first. ALL reaches only threads that were
	 * already started.
	 */
	private void addTask(KpSource.ID idSource, KpCallback callback, TaskID idTask, Map<String, Object> params) {
		synchronized(mWorkThreads) {
			if (idSource == ID.CURRENT) {
				idSource = mCurrentSource;
			}
			if (idSource == ID.ALL) {
				for (WorkThread thread : mWorkThreads) {
					if (thread != null) {
						// each thread writes its results into a map of its own
						thread.addTask(idTask, params == null ? null : new HashMap<String, Object>(params), callback);
					}
				}
			}
			else {
				// If no started thread matches, the task is not queued and the callback is never
				// called.
				WorkThread thread = findWorkThread(idSource);
				if (thread != null) {
					thread.addTask(idTask, params, callback);
				}
			}
		}
	}
	
	/**
	 * Scans linearly and never starts a thread, so a source needs getSource(id, true), readAccout
	 * or saveAccout before it can receive requests.
	 */
	private WorkThread findWorkThread(KpSource.ID idSource) {
		for (WorkThread thread : mWorkThreads) {
			if (thread != null && thread.mSource != null) {
				if (thread.mSource.getId() == idSource) {
					return thread;
				}
			}
		}
		return null;
	}

}
