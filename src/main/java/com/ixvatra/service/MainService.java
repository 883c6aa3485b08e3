/*
 * Background service that watches the accelerometer and starts SnapActivity over the current app
 * when the phone is shaken. onSensorChanged samples at most once every 100 ms and turns the change
 * in the summed axis values into a speed. It counts samples that exceed a threshold chosen in the
 * config, and every second hit calls checkStartSnap. checkStartSnap checks the config switch, the
 * screen, the call state and the foreground task before it disables the keyguard and starts the
 * activity. A receiver re-enables the keyguard when the screen turns off, and onDestroy removes
 * both the sensor listener and the receiver.
 */
package com.ixvatra.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.SnapActivity;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KeyGuard;

import java.util.List;

public class MainService extends Service implements SensorEventListener
{
	public static final String ACTION_EXIT_CAMERA = "com.ixvatra.pai.action.exit_camera";
	
	private static String TAG = "MainService";

	// 计算用晃动间隔时间。
	private long mShakeLastTime;
	
	// 此处设置速度尺寸，数值越大需要越大的力气来摇晃手机
	private static final int[] mShakeThresholds = new int[] {1900, 1800, 1700, 1600, 1500, 1400, 1300, 1200, 1100, 1000};
	
	private SensorManager mSensorManager;
	private ActivityManager mActivityManager;
	private PowerManager mPowerManager;
	private TelephonyManager mTelephonyManager;

	// 晃动开机新建拍照程序间隔时间
	private long mRockStartTime = 0;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action) ) {
				// Turning the screen off restores the keyguard that checkStartSnap disabled.
				KeyGuard.getInstance().reenableKeyguard();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				
			} else if (ACTION_EXIT_CAMERA.equals(action)) {
				
			}
		}
	};
	
	public void onCreate()
	{
		super.onCreate();
		mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		mPowerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		// Only supported models get the listener. mSensorManager stays null otherwise, which
		// onDestroy checks before unregistering.
		if (IxvatraPai.isSupportModel()) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorManager.registerListener(this, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(ACTION_EXIT_CAMERA);
		registerReceiver(mBroadcastReceiver, filter);
	}
	
	public void onDestroy()
	{
		mPowerManager = null;
		mActivityManager = null;
		mTelephonyManager = null;
		if (mSensorManager!=null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
			
		}
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	// 上次各轴加速度值
	private float mOldX = 0.0f;
	private float mOldY = 0.0f;
	private float mOldZ = 0.0f;
	
	private int mShakeCount = 0;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		long curTime = System.currentTimeMillis();
		// Samples that arrive less than 100 ms apart are skipped entirely, so the stored old
		// values keep the earlier reading. mShakeLastTime starts at 0, so the first sample has a
		// huge interval and a speed near zero.
		if ((curTime - mShakeLastTime) >= 100) {
			long diffTime = curTime - mShakeLastTime;
			mShakeLastTime = curTime;
			float x = event.values[SensorManager.DATA_X];
			float y = event.values[SensorManager.DATA_Y];
			float z = event.values[SensorManager.DATA_Z];
			float deltaSum = x + y + z - mOldX - mOldY - mOldZ;
			// Example: if the axis sum changes by 3.0 over 100 ms, speed is 3.0/100*10000 = 300,
			// which is below even the lowest threshold of 1000. A change of 15 gives 1500.
			// Opposite changes on different axes cancel out in the sum.
			float speed = Math.abs(deltaSum)  / diffTime * 10000;
			mOldX = x;
			mOldY = y;
			mOldZ = z;

			if (speed > getShakeThreshold()) {
				if (ConfigManager.DEBUG) {
					Log.d("sensor", "X= " + x + "  Y= " + y + "  Z= " + z);
				}
				
				// Hits need not be consecutive: the count resets only after firing, so any two
				// samples above the threshold trigger a start, however far apart they are.
				mShakeCount++;
				if (mShakeCount==2) {
					checkStartSnap();
					mShakeCount = 0;
				}
			}
		}
	}
	
	private static int getShakeThreshold()
	{
		// Clamps the config index to 0..9: 0 selects 1900, the hardest shake, and 9 selects 1000;
		// out-of-range values take the nearest end.
		int index = ConfigManager.getRockStartupThreshold();
		if (index < 0)
			index = 0;
		else if (index >= mShakeThresholds.length)
			index = mShakeThresholds.length - 1;
		
		return mShakeThresholds[index];
	}
	
	// 检测是否要晃动自动开机新建拍照程序
	private void checkStartSnap() 
	{
		if (!ConfigManager.isRockStartup()) 
			return;
		
		// The screen check runs only when SDK_INT is above 4; below that, a shake can trigger a
		// start with the screen off.
		if (Build.VERSION.SDK_INT > 4) {
			if (!mPowerManager.isScreenOn()) {
				return;
			}
		}
		
		long now_time = System.currentTimeMillis();
		// Requires at least 100 ms since the last start. mRockStartTime begins at 0, so the first
		// start passes.
		if ( mRockStartTime + 100 <= now_time) {
			// A missing TelephonyManager counts as idle; a ringing or active call blocks the
			// start.
			if (null == mTelephonyManager ||  mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				ActivityManager.RunningTaskInfo task = getLastRunningTaskInfo();
				
				if (task != null) {
					if (isRockStartupInTask(task)) 
					{
						mRockStartTime = now_time;
						Intent i = new Intent(MainService.this, SnapActivity.class);
						// A Service has no activity task of its own, so the new activity needs
						// FLAG_ACTIVITY_NEW_TASK.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						KeyGuard.getInstance().reenableKeyguard();
						KeyGuard.getInstance().disableKeyguard();
						startActivity(i);
					}
				}
			} 
		}
	}
	
	
	// 常见桌面、主题类程序的包名前缀
	private static final String[] mHotPackageNames = new String[]{
		"com.nd.android.pandahome2",
		"org.zeam",
		"cn.com.lw.qrabbit",
		"mobi.ISAdevelopers.HoneycombLauncher",
		"com.wangwei.al.livewallpaper",
		"com.levelup.beautifulwidgets",
		"com.jt.androidseven.pro",
		"com.uc.news",
		"com.nd.android.pandatheme.",
		"com.claystoneinc",
		"com.cdproductions.apps.crazyhome",
		"com.dianxinos.dxhome",
		"physlaunch.kiio.es",
		"com.kingyo.iClone",
		"com.confettimobile.phonewidget",
		"com.larvalabs.slidescreenpro"

	};

	private ActivityManager.RunningTaskInfo getLastRunningTaskInfo()
	{
		// Asks for a single entry; the first entry is the most recently active task.
		List<ActivityManager.RunningTaskInfo> list = mActivityManager.getRunningTasks(1);
		return (list!=null && !list.isEmpty()) ? list.get(0) : null;
	}
	
	private boolean isRockStartupInTask(ActivityManager.RunningTaskInfo task)
	{
		String name = task.topActivity.getPackageName();
		if (ConfigManager.DEBUG)
			Log.d(TAG, String.format("isRockStartupInTask: name=%s, id=%d", name, task.id));
		
		// While the keyguard is locked, the foreground package is ignored and the config flag
		// alone decides.
		if ( KeyGuard.getInstance().isLocked() )
			return ConfigManager.IsRockStartupUnlockKeyGuard();
		
		// 取消com.ixvatra.pai开头的包名启动
		if (name.startsWith("com.ixvatra.pai")) {
			return false;
		} else if (name.contains("phone")) {
			
			return false;
			
		} else if (name.contains("launcher")) {
			
			return true;
			
		} else if (ConfigManager.IsRockStartupInProgram()) {
			
			return true;
		}
		
		// Otherwise only known home-screen packages allow a start.
		return IsHomePackageName(name);
	}
	
	private boolean IsHomePackageName(String packageName) 
	{
		// This is a prefix match, so an entry ending in "." covers every package under it.
		for (String s : mHotPackageNames) {
			if (packageName.startsWith(s)) {
				return true;
			}
		}
		
		// Any package with an activity that answers the HOME intent also counts as a home screen.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
		if (resolveInfo != null) {
			for (ResolveInfo r : resolveInfo)
				if (packageName.equals(r.activityInfo.packageName))
					return true;
		}
		return false;
	}		
}
