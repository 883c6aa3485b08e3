/*
 * Serves as the application object and a static holder for shared state. The constructor stores
 * the instance, so getInstance and getContext work anywhere once the app exists. onCreate
 * registers the crash handler and creates the data and cache folders. It then reads screen size
 * and device id, cleans the cache, and starts the image, config, report, source and update
 * managers before the main service. onTerminate shuts those managers down in the reverse order.
 * The static progress helpers keep at most one dialog open at a time.
 */
package com.ixvatra.pai;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixvatra.image.KpImage;
import com.ixvatra.report.ReportManager;
import com.ixvatra.service.MainService;
import com.ixvatra.source.SourceManager;
import com.ixvatra.update.UpdateManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.CrashHandler;
import com.ixvatra.utils.FileUtils;

import java.io.File;

public class IxvatraPai extends Application {

	public static final String PACKAGE_NAME = "com.ixvatra.pai";
	public static final String mProductId = ""; 
	public static final String mVersion = "1.6.0.2001";
	public static final String mDisplayVersion = "1.6正式版";
	public static final String mSkinVersion = "2";
	public static final String mDate = "2011.10.28";

	/**
	 * Public mutable flag shared across the app; nothing in this class reads or writes it.
	 */
	public static boolean mIsProxyMode = false;

	public static TelephonyManager mTelephonyManager;
	public static WindowManager mWindowManager;

	public static int mScreenWidth;
	public static int mScreenHeight;
	public static String mIMei;
	public static final String DATA_DIR = "/sdcard/keniupai/";
	public static final String CACHE_DIR = "/sdcard/keniupai/cache/";

	private static IxvatraPai mInstance;

	public static IxvatraPai getInstance() {
		return mInstance;
	}

	/**
	 * Setting the instance here, not in onCreate, makes it available before onCreate runs.
	 */
	public IxvatraPai() {
		super();
		mInstance = this;
	}

	public static Context getContext() {
		return mInstance;
	}

	private void initVars() {
		// mkdirs creates the cache folder's parent as needed; results are not checked, so existing
		// folders are fine.
		File dataDir = new File(DATA_DIR);
		dataDir.mkdirs();
		File cacheDir = new File(CACHE_DIR);
		cacheDir.mkdirs();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Display dispaly = mWindowManager.getDefaultDisplay();
		mScreenWidth = dispaly.getWidth();
		mScreenHeight = dispaly.getHeight();
		// The device id stays null when no telephony service is returned.
		if(mTelephonyManager != null){
			mIMei = mTelephonyManager.getDeviceId();
		}
	}
	

	@Override
	public void onCreate() {
		super.onCreate();

		CrashHandler.getInstance().register(this);
		if (!isSupportModel()) {
			Toast.makeText(this, R.string.msg_is_not_support_model, Toast.LENGTH_LONG).show();
			System.exit(0);
		} else {
			// initVars runs first because the cleanup and managers after it may use the folders
			// and screen values it sets.
			initVars();
			FileUtils.cleanCacheDir();
			KpImage.init();
			ConfigManager.init();
			ReportManager.getInstance().startup();
			SourceManager.getInstance().startup();
			UpdateManager.getInstance().startup();
			Intent service = new Intent(Intent.ACTION_RUN);
			service.setClass(this, MainService.class);
			startService(service);

		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		UpdateManager.getInstance().shutdown();
		SourceManager.getInstance().shutdown();
		ReportManager.getInstance().shutdown();
		ConfigManager.uninit();
		KpImage.uninit();
	}

	public static boolean isSupportModel() {
		return true;
	}
	/**
	 * Single shared dialog, guarded by the class lock in every helper below.
	 */
	private static ProgressDialog mProgressDlg;
	public static synchronized void showProgress(Context ctx, String title, String message) {
		showProgress(ctx, title, message, true);
	}

	public static synchronized void showProgress(Context ctx, int title, int message) {
		showProgress(ctx, title, message, true);
	}
	/**
	 * Resolves both string resources through the given context, then uses the string overload.
	 */
	public static synchronized void showProgress(Context ctx, int title, int message, boolean cancelable) {
		showProgress(ctx, ctx.getString(title), ctx.getString(message), cancelable);
	}

	/**
	 * Dismisses any dialog still showing first, so repeated calls replace it instead of stacking
	 * dialogs.
	 */
	public static synchronized void showProgress(Context ctx, String title, String message, boolean cancelable) {
		hideProgress();
		mProgressDlg = ProgressDialog.show(ctx, title, message);
		mProgressDlg.setCancelable(cancelable);
	}

	/**
	 * Clearing the field makes a second call do nothing.
	 */
	public static synchronized void hideProgress() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}
	
}
