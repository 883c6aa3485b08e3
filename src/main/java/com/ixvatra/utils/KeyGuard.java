/*
 * Singleton that hides the lock screen through a KeyguardLock and restores it later.
 * disableKeyguard takes a lock only while the device is locked and none is already held.
 * reenableKeyguard releases it and clears the field, so it can be taken again.
 * checkRockStartupLock schedules the re-enable through mHandler, so it runs on the handler's
 * thread.
 */
package com.ixvatra.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixvatra.pai.IxvatraPai;

public class KeyGuard {
	private static final int MSG_KEYGUARD_RELEASE_UNLOCK = 1;
	private KeyguardManager mKeyguardManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private long mLockTime = 0;
	private static KeyGuard mInstance = null;

	public static synchronized KeyGuard getInstance() {
		if(mInstance == null){
			mInstance =  new KeyGuard();
		}
		return mInstance;
	}

	private KeyGuard() {
		mKeyguardManager = (KeyguardManager) IxvatraPai.getContext()
				.getSystemService(Context.KEYGUARD_SERVICE);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance,
	 * which therefore needs a looper.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_KEYGUARD_RELEASE_UNLOCK:
				reenableKeyguard();
				break;
			default:
				break;
			}
		}
	};

	public boolean isLocked() {
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * When set, asks for the keyguard to be re-enabled, at most once per
	 * second. Otherwise records the time and cancels a pending request.
	 */
	public void checkRockStartupLock(boolean bScreenOn) {
		if (bScreenOn) {
			long now_time = System.currentTimeMillis();
			// E.g. with the last request at 5000 ms, a call at 5800 is dropped and one at 6000
			// sends.
			if (mLockTime + 1000 <= now_time) {
				mLockTime = now_time;
				mHandler.sendEmptyMessage(MSG_KEYGUARD_RELEASE_UNLOCK);
			}

		} else {
			mLockTime = System.currentTimeMillis();
			mHandler.removeMessages(MSG_KEYGUARD_RELEASE_UNLOCK);
		}
	}

	/**
	 * hide the keyguard
	 */
	public void disableKeyguard() {
		if (null == mKeyguardLock && isLocked()) {
			mKeyguardLock = mKeyguardManager.newKeyguardLock("Ixvatra.KeyGuard");
			mKeyguardLock.disableKeyguard();
		}
	}

	/**
	 * restore keyguard
	 */
	public void reenableKeyguard() {
		if (null != mKeyguardLock) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
	}
}
