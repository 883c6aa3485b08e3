/*
 * Abstract callback that passes a result map to call() when pre_call approves it. It posts to the
 * given handler's thread if invoked from another thread, and runs inline otherwise or when no
 * handler was given.
 */
package com.ixvatra.utils;

import android.os.Handler;

import java.util.Map;

public abstract class KpCallback {
	
	private Handler mHandler;
	
	public KpCallback(){
		
	}
	
	public KpCallback(Handler handler){
		mHandler = handler;
	}
	
	public void doCall(Map<String,Object> result){
		if(pre_call(result)){
			if(mHandler != null && mHandler.getLooper().getThread().getId() != Thread.currentThread().getId()){
				mHandler.post(new rCallback(result));
			}else{
				call(result);				
			}
		}
	}
	
	protected abstract void call(Map<String,Object> result);
	
	protected boolean pre_call(Map<String,Object> result){
		return true;
	}
	
	private class rCallback implements Runnable{
		
		private Map<String,Object> mResult;
		
		public rCallback(Map<String,Object> result){
			mResult = result;
		}

		@Override
		public void run() {
			call(mResult);			
		}
	}
}
