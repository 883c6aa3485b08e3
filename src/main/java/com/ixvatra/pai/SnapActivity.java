/*
 * Runs the camera screen: it opens the camera once the preview surface exists, shows the preview,
 * and takes either one still picture or a timed series of preview frames for a GIF, then passes
 * the result to EffectActivity. The mode comes from the launching intent, where capture-request
 * intents give proxy mode, and the mode dialog can switch between still and GIF. For a still, a
 * shutter press starts autofocus and a click shoots at once or waits for onAutoFocus; the JPEG
 * callback then leads to doSnapDone. For a GIF, GifFrameTimer asks for one-shot preview frames,
 * each frame becomes a numbered temp file on a background task, and stopGifRecorder gathers them.
 * mStatus, mFocusState, mPreviewing and mPausing are read by UI callbacks, the timer thread and
 * background tasks, and they gate each step.
 */
package com.ixvatra.pai;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.ixvatra.dialog.ChangeModeDialog;
import com.ixvatra.dialog.VerticalSeekBar;
import com.ixvatra.image.DcimUtils;
import com.ixvatra.image.ImageList;
import com.ixvatra.image.ImageUtils;
import com.ixvatra.image.KpImage;
import com.ixvatra.image.RotateBitmap;
import com.ixvatra.report.ReportManager;
import com.ixvatra.utils.CameraManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.FileUtils;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;
import com.ixvatra.utils.VarCache;
import com.ixvatra.view.CounterView;
import com.ixvatra.view.PreviewFrameLayout;
import com.ixvatra.view.ShutterButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SnapActivity extends BaseActivity implements SurfaceHolder.Callback,
		View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "SnapActivity";

	/**
	 * Values held in the static mMode. MODE_CAMERA_PROXY is set only by checkIntent, and
	 * switchMode refuses to leave it.
	 */
	public static int MODE_CAMERA_NORMAL = 1; // 正常模式
	public static int MODE_CAMERA_PROXY = 2; // 代理模式
	public static int MODE_GIF = 3;

	/**
	 * Fixed file where the proxy-mode JPEG is written before EffectActivity is started with
	 * request code 2.
	 */
	private static final String OUTPUT_PATH = "/sdcard/keniupai/cache/camera.jpg";

	/**
	 * FOCUSING_SNAP_ON_FINISH marks a shutter click that arrived while focusing, so onAutoFocus
	 * takes the picture when focus ends. Both FOCUS_SUCCESS and FOCUS_FAIL let doSnap shoot at
	 * once.
	 */
	private static final int FOCUS_NOT_STARTED = 0;
	private static final int FOCUSING = 1;
	private static final int FOCUSING_SNAP_ON_FINISH = 2;
	private static final int FOCUS_SUCCESS = 3;
	private static final int FOCUS_FAIL = 4;

	private PreviewFrameLayout mPreviewLayout;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private AudioManager mAudioManager;
	private View mLoadingView;
	private ShutterButton mShutterButton;
	private GestureDetector mGestureDetector;
	private CounterView mCounterView1, mCounterView2;
	private VerticalSeekBar mZoomBar;
	Animation mPushUpInAnim, mPushUpOutAnim;
	private Button mZoomIncButton;
	private Button mZoomDecButton;
	private ChangeModeDialog mModeDlg;

	/**
	 * -1 means nothing saved. setVoice stores the values, and resetVoice restores them once and
	 * puts -1 back, so extra resetVoice calls do nothing.
	 */
	private int mOldStreamVolume = -1;
	private int mOldRingerMode = -1;
	/**
	 * Compared against the infinity, fixed and EDOF modes, which need no autofocus. It keeps its
	 * auto value in this class, so still capture always goes through the focus states.
	 */
	private String mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
	private int mFocusState = FOCUS_NOT_STARTED;
	private boolean mPreviewing = false;
	private boolean mPausing = false;
	private boolean mDestroy = false;
	/**
	 * Static, so the mode and the caller's output Uri are shared by every instance; checkIntent
	 * sets both.
	 */
	private static int mMode;
	private static Uri mSaveUri;
	/**
	 * WORKING while a still is being taken or a GIF is recording. onClick ignores buttons until it
	 * is IDLE again, and openCamera and doSnapDone set it back.
	 */
	private int mStatus = STATUS_IDLE;
	private boolean mFirstTimeInitialized = false;
	/**
	 * Message code sent by onResume when initializeFirstTime has not run yet.
	 */
	private final int FIRST_TIME_INIT = 1;
	/**
	 * Time of the last successful open. openCamera(int) ignores a reopen of the same camera within
	 * 1000 ms of it, and closeCamera sets it to 0.
	 */
	private long mOpenCameraTime;

	/**
	 * Last known device orientation in degrees. takePhoto passes it to
	 * CameraManager.setOrientation, and unknown readings never overwrite it.
	 */
	private int mLastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Frames still to capture, shown by the two counter views, counting down to 0.
	 */
	private int mGifFrameCounter;
	/**
	 * Milliseconds between frames: total record time divided by the frame count. For example, 2000
	 * over 20 frames gives a 100 ms timer period.
	 */
	private int mGifSpeed;
	private int mGifWidth;
	private int mGifHeight;
	/**
	 * Indexed by the counter value after it is decremented, so the first captured frame lands in
	 * the highest slot and the last in slot 0.
	 */
	private File[] mGifFrameFiles;
	private boolean mIsVoiceEnable;

	private static final int STATUS_IDLE = 1;
	private static final int STATUS_WORKING = 2;

	/**
	 * One Timer runs GifFrameTimer ticks on its own thread. onDestroy cancels it, so no later task
	 * can be scheduled.
	 */
	private Timer mTimer = new Timer();
	private GifFrameTimer mGifFrameTimer;
	/**
	 * Each tick runs on the timer thread. While frames remain, it asks the camera for one preview
	 * frame, and it cancels itself once the counter is 0. A tick with no open camera is skipped
	 * without cancelling.
	 */
	private class GifFrameTimer extends TimerTask {
		@Override
		public void run(){
			Camera camera = CameraManager.getCamera();
			if (camera != null) {
				if (mGifFrameCounter > 0) {
					camera.setOneShotPreviewCallback(mPreviewCallback);
				} else {
					this.cancel();
				}
			}
		}
	}

	/**
	 * Maps the dialog's action string to a mode switch or the settings screen.
	 */
	private KpCallback mModeCallback = new KpCallback(mHandler) {
		@Override
		protected void call(Map<String, Object> result) {
			String action = (String) result.get("action");
			if (action.equals("gif")) {
				switchMode(MODE_GIF);
			} else if (action.equals("camera")) {
				switchMode(MODE_CAMERA_NORMAL);
			} else if (action.equals("setting")) {
				SettingActivity.doStartActivity(SnapActivity.this);
			}
		}
	};

	/**
	 * Zoom is applied only when the drag ends, not on each progress change.
	 */
	private VerticalSeekBar.OnSeekBarChangeListener mZoomChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean formUser) {
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			onZoomChanged(seekBar.getProgress());
		}
	};

	/**
	 * A Handler created without a Looper binds to the thread that builds the activity, so
	 * initializeFirstTime runs there.
	 */
	private Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FIRST_TIME_INIT) {
				initializeFirstTime();
			}
		}
	};

	/**
	 * Press and release drive focus, and a click snaps. Both are ignored while pausing.
	 */
	private ShutterButton.OnShutterButtonListener mShutterButtonListener = new ShutterButton.OnShutterButtonListener() {
		@Override
		public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
			if (!mPausing) {
				doFocus(pressed);
			}
		}

		@Override
		public void onShutterButtonClick(ShutterButton b) {
			if (!mPausing) {
				doSnap();
			}
		}
	};

	/**
	 * Records the focus result. If a snap was asked for during focusing, it shoots now whether
	 * focus succeeded or failed. In any other state, for example after cancelAutoFocus cleared it,
	 * the result is dropped.
	 */
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean focused, Camera camera) {
			if (mFocusState == FOCUSING_SNAP_ON_FINISH) {
				if (focused) {
					mFocusState = FOCUS_SUCCESS;
				} else {
					mFocusState = FOCUS_FAIL;
				}
				onSnap();
			} else if (mFocusState == FOCUSING) {
				if (focused) {
					mFocusState = FOCUS_SUCCESS;
				} else {
					mFocusState = FOCUS_FAIL;
				}
			}
		}
	};

	/**
	 * Resets the focus state so the next press starts a fresh autofocus.
	 */
	private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			clearFocusState();
		}
	};

	private Camera.PictureCallback mRawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/**
	 * Data arriving after onPause is dropped. mStatus then stays WORKING until a later successful
	 * openCamera sets it to IDLE.
	 */
	private Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (!mPausing) {
				doSnapDone(data);
			}
		}
	};

	/**
	 * Outside GIF mode, a double tap focuses and then shoots, through onEventDoSnap.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mMode != MODE_GIF) {
				onEventDoSnap();
			}
			return true;
		}

		// A horizontal move of at least a fifth of the screen width zooms one step: rightward
		// zooms out, leftward zooms in. With an 800 px wide screen the threshold is 160, so deltaX
		// = 200 gives progress - 1. It returns false, so the fling is not consumed.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (mMode != MODE_GIF) {
				float deltaX = e2.getX() - e1.getX();
				if (deltaX >= IxvatraPai.mScreenWidth / 5) {
					onZoomChanged(mZoomBar.getProgress() - 1);
				}
				if (-deltaX >= IxvatraPai.mScreenWidth / 5) {
					onZoomChanged(mZoomBar.getProgress() + 1);
				}
			}
			return false;
		}
	};

	/**
	 * Serializes the rotate, scale and crop steps between concurrent frame tasks. Decoding and
	 * saving run outside it.
	 */
	private Object mGifAsyncLocker = new Object();

	/**
	 * Turns one preview buffer into a JPEG temp file stored at its slot in mGifFrameFiles.
	 */
	class GifAsyncTask extends AsyncTask {
		private byte[] mData;
		private int mIndex;

		public GifAsyncTask(byte[] data, int index) {
			mData = data;
			mIndex = index;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Once paused or destroyed, the frame is abandoned and the UI thread is asked to stop.
			// While that flag is still set, stopGifRecorder takes its discard branch.
			if (mPausing || mDestroy) {
				mData = null;

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopGifRecorder();
					}
				});
				return null;
			}

			// The index is zero-padded to two digits, so index 7 gives gif07.tmp.
			File outFile = new File(String.format("%sgif%02d.tmp",
					"/sdcard/keniupai/cache/", mIndex));

			// Decoded as YUV420SP at the preview size read by startGifRecorder. The buffer
			// reference is dropped right after decoding.
			Bitmap bmp = KpImage.decodeYUV420SP(mData, mGifWidth, mGifHeight);
			mData = null;
			if (bmp != null) {
				synchronized (mGifAsyncLocker) {
					// Camera id 1 is rotated by -90 unless Utils.isI9000() is true, in which case
					// it is left as is. Every other id is rotated by 90.
					if (CameraManager.getId() == 1) {
						if (!Utils.isI9000()) {
							RotateBitmap bmpRotate = new RotateBitmap(bmp, -90);
							bmp = bmpRotate.getRotateBitmap();
						}
					} else {
						RotateBitmap bmpRotate = new RotateBitmap(bmp, 90);
						bmp = bmpRotate.getRotateBitmap();
					}

					// When the scaled size differs from the target, the bitmap is cropped around
					// its center. For example, if it is scaled to 320x427 with a 320x320 target,
					// the crop starts at x = 0, y = (427 - 320) / 2 = 53.
					int gifsize[] = ConfigManager.getGifRecordSize();
					int size[] = ImageUtils.FixSizeRate2(bmp.getWidth(),
							bmp.getHeight(), gifsize[0], gifsize[1]);

					Bitmap bmpResize = Bitmap.createScaledBitmap(bmp, size[0],
							size[1], true);

					// The source bitmap is recycled only when a new bitmap came back. Otherwise
					// the original is kept.
					if (bmpResize != null) {
						bmp.recycle();
						bmp = bmpResize;
					}

					if (size[0] != gifsize[0] || size[1] != gifsize[1]) {
						bmpResize = Bitmap.createBitmap(bmp, (size[0]
								- gifsize[0]) / 2, (size[1] - gifsize[1]) / 2,
								gifsize[0], gifsize[1]);
						if (bmpResize != null) {
							bmp.recycle();
							bmp = bmpResize;
						}
					}
				}

				ImageUtils.saveBitmap(bmp, outFile, Bitmap.CompressFormat.JPEG, 100);
				bmp.recycle();
			}

			// The slot is set even when decoding gave null. stopGifRecorder and doSnapDone count
			// only files for which exists() is true.
			mGifFrameFiles[mIndex] = outFile;

			// Index 0 is the last frame requested, since the counter reached 0, so finishing it
			// asks the UI thread to end the recording.
			if (mIndex == 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopGifRecorder();
					}
				});
			}

			return null;
		}
	}

	/**
	 * The counter is decremented before the task is made, so the task index is the new count. With
	 * 20 remaining, the first frame goes to index 19 and the last to index 0.
	 */
	private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (mGifFrameCounter > 0) {
				setFrameCounter(mGifFrameCounter - 1);
				new GifAsyncTask(data, mGifFrameCounter).execute();
			} else {
				setFrameCounter(0);
			}
		}
	};

	/**
	 * Keeps only known readings, for use at the next still capture.
	 */
	class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation != ORIENTATION_UNKNOWN) {
				mLastOrientation = orientation;
			}
		}
	}

	/**
	 * Wires the views and listeners. Because initializeFirstTime already runs here, onResume later
	 * takes its initializeSecondTime branch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_snap);

		enableCommOptionMenu(true);

		mPreviewLayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
		mLoadingView = findViewById(R.id.camera_loading);
		mShutterButton = (ShutterButton) findViewById(R.id.btn_shutter);
		mShutterButton.setOnShutterButtonListener(mShutterButtonListener);

		mSurfaceView.setOnTouchListener(this);
		mSurfaceView.setLongClickable(true);

		mGestureDetector = new GestureDetector(mGestureListener);

		findViewById(R.id.btn_set).setOnClickListener(this);
		findViewById(R.id.btn_light).setOnClickListener(this);
		findViewById(R.id.btn_voice).setOnClickListener(this);
		findViewById(R.id.btn_open_system_album).setOnClickListener(this);

		// gif counter view
		mCounterView1 = (CounterView) findViewById(R.id.counter_number1);
		mCounterView2 = (CounterView) findViewById(R.id.counter_number2);
		mPushUpInAnim = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		mPushUpOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
		mCounterView1.setInAnimation(mPushUpInAnim);
		mCounterView1.setOutAnimation(mPushUpOutAnim);
		mCounterView2.setInAnimation(mPushUpInAnim);
		mCounterView2.setOutAnimation(mPushUpOutAnim);

		// zoom
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mZoomBar = (VerticalSeekBar) findViewById(R.id.focus_seek_bar);
		// Sizes are in dp converted to pixels. At density 1.5 the bar is 30 x 304 px. Its 0..12
		// range matches the clamp in onZoomChanged.
		mZoomBar.setWidthAndHeight((int) (20 * outMetrics.density),
				(int) (202.7 * outMetrics.density));
		mZoomBar.setOnSeekBarChangeListener(mZoomChangeListener);
		mZoomBar.setThumbOffset(0);
		mZoomBar.setMax(12);
		mZoomBar.setProgress(0);
		mZoomIncButton = (Button) findViewById(R.id.add_focus);
		mZoomDecButton = (Button) findViewById(R.id.reduce_focus);
		mZoomIncButton.setOnClickListener(this);
		mZoomDecButton.setOnClickListener(this);

		mModeDlg = new ChangeModeDialog(this, mModeCallback);

		initializeFirstTime();
	}

	/**
	 * Tens go to mCounterView1 and units to mCounterView2, and only a digit that changed is set,
	 * so only it animates. Going 20 to 19 changes both digits; 19 to 18 changes only the units.
	 */
	private void setFrameCounter(int counter) {
		if (counter != mGifFrameCounter) {
			int newDigit = counter % 10;
			int oldDigit = mGifFrameCounter % 10;

			if (newDigit != oldDigit) {
				mCounterView2.setValue(newDigit);
			}

			newDigit = counter / 10;
			oldDigit = mGifFrameCounter / 10;

			if (newDigit != oldDigit) {
				mCounterView1.setValue(newDigit);
			}

			mGifFrameCounter = counter;
		}
	}

	/**
	 * Does nothing for the current mode or in proxy mode. updateUI applies the new mode only when
	 * a camera is open.
	 */
	private void switchMode(int newMode) {
		if (mMode != newMode && mMode != MODE_CAMERA_PROXY) {
			mMode = newMode;
			updateUI();
		}
	}

	/**
	 * Adding the surface callback makes surfaceCreated call openCamera. The flag makes every later
	 * call a no-op.
	 */
	private void initializeFirstTime() {
		if (mFirstTimeInitialized == false) {
			mOrientationEventListener = new MyOrientationEventListener(this);
			mOrientationEventListener.enable();

			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

			SurfaceHolder holder = mSurfaceView.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			checkIntent();
			checkFirstInstall();
			checkFirstOpen();

			mFirstTimeInitialized = true;
		}
	}

	/**
	 * Re-enables the listener that onPause disabled.
	 */
	private void initializeSecondTime() {
		mOrientationEventListener.enable();
	}

	/**
	 * Capture intents select proxy mode. EXTRA_OUTPUT is kept for the request-code-2 result and
	 * stays null when there are no extras.
	 */
	private void checkIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();

		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
				|| MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
			mMode = MODE_CAMERA_PROXY;
		} else {
			mMode = MODE_CAMERA_NORMAL;
		}

		IxvatraPai.mIsProxyMode = (MODE_CAMERA_PROXY == mMode);

		Bundle extras = intent.getExtras();
		mSaveUri = null;
		if (extras != null) {
			mSaveUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
		}
	}

	/**
	 * On first install, the help screen opens with request code 3, and its result opens the mode
	 * dialog. An override install opens the dialog at once.
	 */
	private void checkFirstInstall() {
		if (ConfigManager.isFirstInstall()) {
			ConfigManager.setRockStartup(true);
			if (!Utils.isMiui()) {
				Utils.addShortcut(getString(R.string.app_name), R.drawable.icon,
					SplashActivity.class);
			} 
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("flag", 0);
			startActivityForResult(intent, 3);
		} else if (ConfigManager.isOverrideInstall()) {
			onSetting();
		}
	}

	private void checkFirstOpen() {
		if (ConfigManager.isFirstOpen()) {
			ReportManager.getInstance().reportOpen("camera");
		}
	}

	/**
	 * Persists the flash and sound states. closeCamera calls it only for camera id 0.
	 */
	private void saveConfig() {
		ConfigManager.setCameraLight(CameraManager.isFlashEnable());
		ConfigManager.setCameraVoice(mIsVoiceEnable);
	}

	/**
	 * Toggles the dialog. Showing it needs the bottom bar's width, which is 0 before layout, so it
	 * retries every 100 ms until the bar is measured.
	 */
	private void onSetting() {
		if (mModeDlg.isShowing()) {
			mModeDlg.dismiss();
		} else {

			int x = findViewById(R.id.camera_bottom_layout).getWidth();
			if (x != 0) {
				mModeDlg.show(x);
			} else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onSetting();
					}
				}, 100);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mStatus == STATUS_IDLE) {
			switch (v.getId()) {
			// 闪光
			case R.id.btn_light:
				CameraManager.setFlashEnable(!CameraManager.isFlashEnable());
				v.setBackgroundResource(CameraManager.isFlashEnable() ? R.drawable.camera_btn_light_open_selector
						: R.drawable.camera_btn_light_close_selector);
				break;
			// 声音
			case R.id.btn_voice:
				enableVoice(!isEnableVoice());
				v.setBackgroundResource(isEnableVoice() ? R.drawable.camera_btn_voice_open_selector
						: R.drawable.camera_btn_voice_close_selector);
				break;
			// Closes the current device before opening the other id, toggling between 0 and 1.
			case R.id.btn_switch:
				closeCamera();
				openCamera(CameraManager.getId() == 0 ? 1 : 0);
				break;
			// 拉近镜头
			case R.id.add_focus:
				onZoomChanged(mZoomBar.getProgress() + 1);
				break;
			// 拉远镜头
			case R.id.reduce_focus:
				onZoomChanged(mZoomBar.getProgress() - 1);
				break;
			// 打开相册
			case R.id.btn_open_system_album:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 1);
				break;
			case R.id.btn_shutter:
				doSnap();
				break;
			case R.id.btn_set:
				onSetting();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Request 1: the picked image is resolved to a path, either the path of a file Uri or the DATA
	 * column from a query. With no path, nothing happens. Request 2: the proxy result is copied to
	 * the caller's EXTRA_OUTPUT, or returned inline as a "data" bitmap, and then the activity
	 * finishes. Request 3: the mode dialog opens after help.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String filePath = null;
				Uri uri = data.getData();
				if (uri != null) {
					if ("file".equals(uri.getScheme())) {
						filePath = uri.getPath();
					} else {
						ContentResolver cr = getContentResolver();
						Cursor cursor = cr.query(uri,
								new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							filePath = cursor.getString(0);
						}
						if (cursor != null)
							cursor.close();
					}
				}
				if (filePath != null) {
					Intent i = new Intent(this, EffectActivity.class);
					Bundle b = new Bundle();
					b.putString("path", filePath);
					b.putInt("mode", MODE_CAMERA_NORMAL);
					i.putExtras(b);
					startActivity(i);
				}
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				String path = data.getStringExtra("path");

				if (mSaveUri != null) {
					FileInputStream inStream = null;
					OutputStream os = null;

					try {
						inStream = new FileInputStream(new File(path));
						os = getContentResolver().openOutputStream(mSaveUri);
						FileUtils.copyStream(inStream, os);
						setResult(RESULT_OK);
					} catch (IOException ex) {
						ex.printStackTrace();
					} finally {
						FileUtils.closeSilently(os);
						FileUtils.closeSilently(inStream);
					}
				} else {
					Bitmap bitmap = ImageUtils.loadBitmap(path, 51200);
					setResult(RESULT_OK, new Intent("inline-data").putExtra(
							"data", bitmap));
				}

				finish();
			}
		} else if (requestCode == 3) {
			onSetting();
		}
	}

	@Override
	protected void onPause() {
		// Set before anything else, so the JPEG callback, shutter events and GIF tasks arriving
		// meanwhile are ignored. It also makes closeCamera's stopGifRecorder call discard frames.
		mPausing = true;

		super.onPause();

		resetScreenOn();
		resetVoice();

		mOrientationEventListener.disable();

		stopPreview();
		closeCamera();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While a skin change is in progress, resuming does none of the camera work.
		if(!mSkinChanging){
		mPausing = false;
		keepScreenOnAwhile();
		VarCache.getInstance().pop("comment");

		// openCamera returns early when the surface is not ready yet. In that case surfaceCreated
		// opens the camera instead.
		if (mPreviewing == false) {
			openCamera();
		}

		if (!mFirstTimeInitialized) {
			mMainHandler.sendEmptyMessage(FIRST_TIME_INIT);
		} else {
			initializeSecondTime();
		}

		checkAutoUpdate();
		}
	}

	@Override
	protected void onDestroy() {
		// Set first, so stopGifRecorder discards any recording and pending frame tasks stop.
		mDestroy = true;

		stopGifRecorder();

		super.onDestroy();
		mTimer.cancel();
		
		if(!mSkinChanging){
		closeCamera();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		keepScreenOnAwhile();
	}

	/**
	 * Maps the display's Surface rotation constant to degrees. It gives 0 when SDK_INT is 4 or
	 * less.
	 */
	public static int getDisplayRotation(Activity activity) {
		if (Build.VERSION.SDK_INT > 4) {
			int rotation = activity.getWindowManager().getDefaultDisplay()
					.getRotation();
			switch (rotation) {
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			}
		}
		return 0;
	}

	/**
	 * On failure the camera is released and a RuntimeException carrying the cause is thrown out of
	 * openCamera.
	 */
	private void setPreviewDisplay(SurfaceHolder holder) {
		Camera camera = CameraManager.getCamera();

		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (Throwable ex) {
				closeCamera();
				throw new RuntimeException("setPreviewDisplay failed", ex);
			}
		}
	}

	/**
	 * Posted to the main handler, so both loading helpers can be called from any thread.
	 */
	private void startLoading() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoadingView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void stopLoading() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoadingView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shows the indicator, then opens the current camera id later on mHandler and hides the
	 * indicator.
	 */
	private void openCamera() {
		startLoading();

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				openCamera(CameraManager.getId());
				stopLoading();
			}
		});
	}

	/**
	 * Requires a surface and a running activity. If surfaceCreated and onResume both ask for the
	 * same camera within a second, the second call is skipped. A failed open shows a toast, and a
	 * failed preview start releases the camera.
	 */
	private void openCamera(int id) {
		if (mSurfaceHolder == null || mPausing) {
			return;
		}

		// Ignore reopening the same camera within one second
		if (id == CameraManager.getId()
				&& mOpenCameraTime + 1000 >= System.currentTimeMillis()) {
			Log.d(TAG, "openCamera: timeout");
			return;
		}

		if (mPreviewing) {
			stopPreview();
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Camera camera = CameraManager.open(id);
		if (camera == null) {
			Toast.makeText(this, R.string.msg_open_camera_failed,
					Toast.LENGTH_SHORT).show();
		} else {
			setPreviewDisplay(mSurfaceHolder);
			initCamera();

			try {
				camera.startPreview();
			} catch (Throwable ex) {
				ex.printStackTrace();
				closeCamera();
				return;
			}

			// Only a successful start resets the zoom bar, sets mStatus to IDLE and records the
			// open time.
			mZoomBar.setProgress(0);
			findViewById(R.id.btn_shutter).invalidate();

			mPreviewing = true;
			mStatus = STATUS_IDLE;
			mOpenCameraTime = System.currentTimeMillis();
		}
	}

	/**
	 * The flags are cleared even when no camera is open.
	 */
	private void stopPreview() {
		Camera camera = CameraManager.getCamera();
		if (camera != null && mPreviewing) {
			Log.v(TAG, "stopPreview");
			camera.stopPreview();
		}
		mPreviewing = false;
		clearFocusState();
	}

	/**
	 * The GIF recorder is stopped first, so the timer stops asking a closed camera for frames.
	 * Settings are saved only for camera 0, and a failure in stopPreview is ignored.
	 */
	private void closeCamera() {
		stopGifRecorder();

		Camera camera = CameraManager.getCamera();
		if (camera != null) {
			camera.setPreviewCallback(null);

			// 存储参数
			if (CameraManager.getId() == 0) {
				saveConfig();
			}

			try {
				camera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}

			CameraManager.close();

			mPreviewing = false;
			// a camera closed by onPause is opened again by onResume at once
			mOpenCameraTime = 0;
		}
	}

	/**
	 * Clamps to the bar's 0..12 range, so 13 becomes 12 and -1 becomes 0. Nothing happens without
	 * an open camera.
	 */
	private void onZoomChanged(int progress) {
		Camera camera = CameraManager.getCamera();
		if (camera != null) {
			if (progress < 0) {
				progress = 0;
			} else if (progress > 12) {
				progress = 12;
			}
			mZoomBar.setProgress(progress);
			CameraManager.setZoomValue(progress);
		}
	}

	/**
	 * A press starts focus and a release cancels it. GIF mode never focuses.
	 */
	private void doFocus(boolean pressed) {
		// Do the focus if the mode is not infinity.
		if (mMode != MODE_GIF && !mFocusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)
				&& !mFocusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)
				&& !mFocusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF)) {

			if (pressed) { // Focus key down.
				autoFocus();
			} else { // Focus key up.
				cancelAutoFocus();
			}
		}
	}

	/**
	 * The preview size is kept for YUV decoding. The counter is set directly, not through
	 * setFrameCounter, and the first tick runs at once because the delay is 0. The option menu
	 * stays disabled while recording.
	 */
	private void startGifRecorder(Camera camera) {
		enableCommOptionMenu(false);

		Camera.Parameters params = camera.getParameters();
		Camera.Size previewSize = params.getPreviewSize();
		mGifWidth = previewSize.width;
		mGifHeight = previewSize.height;

		mGifFrameCounter = ConfigManager.getGifRecordFrames();
		mGifSpeed = ConfigManager.getGifRecordTime() / mGifFrameCounter;
		mGifFrameFiles = new File[mGifFrameCounter];

		mGifFrameTimer = new GifFrameTimer();
		mTimer.scheduleAtFixedRate(mGifFrameTimer, 0, mGifSpeed);
	}

	/**
	 * On destroy, pause, or when idle, the timer is cancelled and every slot is cleared. Otherwise
	 * the recording ends only if at least 2 frame files exist; then doSnapDone(null) builds the
	 * GIF and sets mStatus to IDLE. With fewer than 2 files, recording simply continues.
	 */
	private void stopGifRecorder() {
		enableCommOptionMenu(true);

		if(mDestroy || mPausing || mStatus == STATUS_IDLE){
			if(mGifFrameTimer != null){
				mGifFrameTimer.cancel();
				mGifFrameTimer = null;
			}

			if(mGifFrameFiles != null){
				for(int i=0; i<mGifFrameFiles.length; i++){
					mGifFrameFiles[i] = null;
				}
			}
		}else{
			int vaild_count = 0;
			if(mGifFrameFiles != null){
				for(File f:mGifFrameFiles){
					if(f != null && f.exists()){
						vaild_count ++;
					}
				}

				if(vaild_count >= 2){
					if(mGifFrameTimer != null){
						mGifFrameTimer.cancel();
						mGifFrameTimer = null;
					}

					doSnapDone(null);
				}
			}
		}
	}

	/**
	 * In GIF mode, this toggles start and stop and needs mounted storage and an open camera. For a
	 * still, it shoots now if no autofocus is needed or focus has finished, and defers if
	 * focusing. In FOCUS_NOT_STARTED with auto focus mode it does nothing, which is why callers
	 * start focus first.
	 */
	private void doSnap() {
		if (mMode == MODE_GIF) {
			if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
	        	Toast.makeText(this, getString(R.string.SD_not_exist), Toast.LENGTH_LONG).show();
			} else {
				Camera camera = CameraManager.getCamera();
				if (camera != null) {
					if (mStatus == STATUS_IDLE) {
						mStatus = STATUS_WORKING;
						startGifRecorder(camera);
					} else if (mStatus == STATUS_WORKING) {
						stopGifRecorder();
					}
				}
			}
		} else {
			Log.v(TAG, "doSnap: mFocusState=" + mFocusState);
			if (mFocusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY)
					|| mFocusMode.equals(Camera.Parameters.FOCUS_MODE_FIXED)
					|| mFocusMode.equals(Camera.Parameters.FOCUS_MODE_EDOF)
					|| mFocusState == FOCUS_SUCCESS
					|| mFocusState == FOCUS_FAIL) {
				onSnap();
			} else if (mFocusState == FOCUSING) {
				mFocusState = FOCUSING_SNAP_ON_FINISH;
			}
		}
	}

	/**
	 * The status check stops a second takePicture while one is in progress.
	 */
	private void onSnap() {
		if (!mPausing) {
			if (mStatus != STATUS_WORKING) {
				mStatus = STATUS_WORKING;
				takePhoto();
			}
		}
	}

	/**
	 * Runs only from idle with a live preview. The state is set before autoFocus so the callback
	 * sees FOCUSING. If the call throws, the state is cleared and a toast is shown.
	 */
	private void autoFocus() {
		if (canTakePicture()) {
			Log.v(TAG, "Start autofocus.");
			Camera camera = CameraManager.getCamera();
			if (camera != null) {
				try {
					mFocusState = FOCUSING;
					camera.autoFocus(mAutoFocusCallback);
				} catch (Exception e) {
					e.printStackTrace();
					clearFocusState();
					Toast.makeText(this, R.string.msg_auto_focus_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private boolean canTakePicture() {
		return isCameraIdle() && mPreviewing;
	}

	/**
	 * Skips the camera's cancel call while a picture is being taken. It keeps
	 * FOCUSING_SNAP_ON_FINISH so a deferred snap still fires: press, click before focus ends,
	 * release, and the callback still shoots.
	 */
	private void cancelAutoFocus() {
		if (mStatus != STATUS_WORKING
				&& (mFocusState == FOCUSING || mFocusState == FOCUS_SUCCESS || mFocusState == FOCUS_FAIL)) {
			Log.v(TAG, "Cancel autofocus.");
			if (Build.VERSION.SDK_INT > 4) {
				Camera camera = CameraManager.getCamera();
				if (camera != null) {
					camera.cancelAutoFocus();
				}
			}
		}
		if (mFocusState != FOCUSING_SNAP_ON_FINISH) {
			clearFocusState();
		}
	}

	// Return true if no snap request and no focus is in progress.
	private boolean isCameraIdle() {
		return (mStatus == STATUS_IDLE) && (mFocusState == FOCUS_NOT_STARTED);
	}

	private void clearFocusState() {
		mFocusState = FOCUS_NOT_STARTED;
	}

	/**
	 * Sets orientation and sound before shooting. mPreviewing is cleared on both paths, because a
	 * picture stops the camera preview.
	 */
	private void takePhoto() {
		Log.d(TAG, "takePhoto");

		Camera camera = CameraManager.getCamera();
		if (camera != null) {
			CameraManager.setOrientation(mLastOrientation);
			setVoice();

			try {
				camera.takePicture(mShutterCallback, mRawCallback,
						mJpegCallback);
			} catch (Exception e) {
				// Restores audio and the idle state at once because no JPEG callback will arrive to
				// do it.
				resetVoice();
				mStatus = STATUS_IDLE;
				Toast.makeText(this, R.string.msg_take_picture_failed, Toast.LENGTH_SHORT).show();
			}
			mPreviewing = false;
		}
	}

	/**
	 * Saves the current system volume and ringer mode, then sets either full volume with the
	 * normal ringer or zero with silent, according to the sound toggle. resetVoice restores them.
	 */
	private void setVoice() {
		mOldStreamVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_SYSTEM);
		mOldRingerMode = mAudioManager.getRingerMode();

		int stream_volume, ringer_mode;
		if (isEnableVoice()) {
			stream_volume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

			ringer_mode = AudioManager.RINGER_MODE_NORMAL;
		} else {
			stream_volume = 0;

			ringer_mode = AudioManager.RINGER_MODE_SILENT;
		}

		mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
				stream_volume, 0);
		mAudioManager.setRingerMode(ringer_mode);
	}

	private void resetVoice() {
		if (mOldStreamVolume != -1) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
					mOldStreamVolume, 0);
			mOldStreamVolume = -1;
		}

		if (mOldRingerMode != -1) {
			mAudioManager.setRingerMode(mOldRingerMode);
			mOldRingerMode = -1;
		}
	}

	/**
	 * data is null on the GIF path. In normal mode the JPEG is added through DcimUtils and opened
	 * in EffectActivity. In proxy mode it is written to OUTPUT_PATH and opened for result 2. In
	 * normal or proxy mode with null data, only the preview restart happens.
	 */
	private void doSnapDone(byte[] data) {
		mStatus = STATUS_IDLE;
		resetVoice();

		Camera camera = CameraManager.getCamera();
		if (camera != null) {
			if (mMode != MODE_GIF) {
				// takePicture stopped the preview: run it again, so a failed save leaves a live camera.
				camera.startPreview();
				mPreviewing = true;
			}
			if (mMode == MODE_CAMERA_NORMAL) {
				if (data != null) {
					if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			        	Toast.makeText(this, getString(R.string.SD_not_exist), Toast.LENGTH_LONG).show();
					} else {
						File fullPath = DcimUtils.addImage(this, data, null);
						if (fullPath == null) {
							Toast.makeText(this, R.string.msg_save_file_failed,
									Toast.LENGTH_SHORT).show();
						} else {
							Intent i = new Intent(this, EffectActivity.class);
							Bundle b = new Bundle();
							b.putInt("mode", mMode);
							b.putString("path", fullPath.getPath());
							i.putExtras(b);
							startActivity(i);
						}
					}
				}
			} else if (mMode == MODE_CAMERA_PROXY) {
				if (data != null) {
					if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			        	Toast.makeText(this, getString(R.string.SD_not_exist), Toast.LENGTH_LONG).show();
					} else {
						if (!FileUtils.saveDataToFile(
							OUTPUT_PATH, data)) {
							Toast.makeText(this, R.string.msg_save_file_failed,
								Toast.LENGTH_SHORT).show();
						} else {
							Intent i = new Intent(this, EffectActivity.class);
							Bundle b = new Bundle();
							b.putInt("mode", mMode);
							b.putString("path", OUTPUT_PATH);
							i.putExtras(b);
							startActivityForResult(i, 2);
						}
					}
				}
			} else if (mMode == MODE_GIF) {
				if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
		        	Toast.makeText(this, getString(R.string.SD_not_exist), Toast.LENGTH_LONG).show();
				} else {
					if (mGifFrameFiles != null) {
						ImageList imageList = new ImageList();
						// Walks from the highest index down, which is capture order, adding each
						// existing file with mGifSpeed as its delay. The list goes to
						// EffectActivity under a VarCache key, and only when it holds at least 2
						// frames.
						for (int i = mGifFrameFiles.length - 1; i >= 0; i--) {
							File f = mGifFrameFiles[i];
							if (f != null && f.exists()) {
								imageList.add(f, mGifSpeed);
							}
						}
	
						if (imageList.size() >= 2) {
							Intent i = new Intent(this, EffectActivity.class);
							Bundle b = new Bundle();
							b.putInt("mode", mMode);
							imageList.setSpeed(mGifSpeed);
							b.putString("imagelist",
								VarCache.getInstance().push(imageList));
							i.putExtras(b);
							startActivity(i);
						}
					}
				}
			}
		}
	}

	private boolean isEnableVoice() {
		return mIsVoiceEnable;
	}

	private void enableVoice(boolean enable) {
		mIsVoiceEnable = enable;
	}

	/**
	 * The target is the shorter display side. The first pass keeps sizes within 0.05 of
	 * targetRatio and picks the height closest to the target. For example, with ratio 1.333 on an
	 * 800x480 screen, 800x480 is skipped (1.667) and 640x480 is chosen. If none match, the second
	 * pass ignores ratio.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes,
			double targetRatio) {
		if (sizes == null) {
			return null;
		}

		final double ASPECT_TOLERANCE = 0.05;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		Display display = getWindowManager().getDefaultDisplay();
		int targetHeight = Math.min(display.getHeight(), display.getWidth());

		// A non-positive shorter side falls back to the window manager's display height.
		if (targetHeight <= 0) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			targetHeight = windowManager.getDefaultDisplay().getHeight();
		}

		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		if (optimalSize == null) {
			Log.v(TAG, "No preview size match the aspect ratio");
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Fixed 640x480 previews are used when Utils.isSH7218U() is true on camera 0 (aspect 4:3) and
	 * when Utils.isI9000() is true on camera 1 (display orientation 270, aspect 0.75). Otherwise
	 * the aspect comes from the picture size and the closest supported preview size. The caller
	 * applies the parameters.
	 */
	private void setPreviewSize(Camera camera, Camera.Parameters params) {
		boolean set_preview_sized = false;
		switch (CameraManager.getId()) {
		case 0:
			if (Utils.isSH7218U()) {
				params.setPreviewSize(640, 480);

				ViewGroup.LayoutParams lp = mPreviewLayout.getLayoutParams();
				lp.width = 640;
				lp.height = 480;
				mPreviewLayout.setLayoutParams(lp);
				mPreviewLayout.setAspectRatio(1.3333333333333333);

				set_preview_sized = true;
			}
			break;
		case 1:
			if (Utils.isI9000()) {
				camera.setDisplayOrientation(270);

				params.setPreviewSize(640, 480);

				ViewGroup.LayoutParams lp = mPreviewLayout.getLayoutParams();
				lp.width = 640;
				lp.height = 480;
				mPreviewLayout.setLayoutParams(lp);
				mPreviewLayout.setAspectRatio(0.75);

				set_preview_sized = true;
			}
			break;
		default:
			break;
		}

		if (!set_preview_sized) {
			Camera.Size size = params.getPictureSize();
			// set aspect ratio
			mPreviewLayout.setAspectRatio((double) size.width / size.height);

			// set optimal preview size
			if (Build.VERSION.SDK_INT > 4) {
				List<Camera.Size> sizes = params.getSupportedPreviewSizes();
				Camera.Size optimalSize = getOptimalPreviewSize(sizes,
						(double) size.width / size.height);
				if (optimalSize != null) {
					Camera.Size original = params.getPreviewSize();
					if (!original.equals(optimalSize)) {
						params.setPreviewSize(optimalSize.width,
								optimalSize.height);
					}
				}
			}
		}
	}

	private void initCamera() {
		Camera camera = CameraManager.getCamera();

		if (camera != null) {
			Camera.Parameters params = camera.getParameters();

			// Preview sizing is skipped when Utils.isG11() is true and camera 1 is open.
			if (!Utils.isG11() || CameraManager.getId() != 1) {
				setPreviewSize(camera, params);
			}

			camera.setParameters(params);

			// set UI
			updateUI();
		}
	}

	/**
	 * Sound and flash are reloaded from saved config, and the flash mode is written to the camera
	 * as a second parameter update. In GIF mode the flash, zoom, sound and album controls are
	 * hidden and the frame counter is shown.
	 */
	private void updateUI() {
		Camera camera = CameraManager.getCamera();

		if (camera != null) {
			boolean IsVoiceEnable = ConfigManager.isCameraVoiceEnable();
			boolean IsLightEnable = ConfigManager.isCameraLightEnable();

			findViewById(R.id.btn_voice)
					.setBackgroundResource(
							IsVoiceEnable ? R.drawable.camera_btn_voice_open_selector
									: R.drawable.camera_btn_voice_close_selector);
			findViewById(R.id.btn_light)
					.setBackgroundResource(
							IsLightEnable ? R.drawable.camera_btn_light_open_selector
									: R.drawable.camera_btn_light_close_selector);

			// set light parameter
			if (Build.VERSION.SDK_INT > 4) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(IsLightEnable ? Camera.Parameters.FLASH_MODE_ON
						: Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
			}

			mIsVoiceEnable = IsVoiceEnable;

			enableCommOptionMenu(true);

			// The switch button and its listener are set up only here, when at least 2 cameras
			// exist.
			if (CameraManager.getNumberOfCameras() >= 2) {
				View v = findViewById(R.id.btn_switch);
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(this);
			}

			if (mMode == MODE_GIF) {
				View v = null;

				v = findViewById(R.id.btn_light);
				v.setVisibility(View.INVISIBLE);

				v = findViewById(R.id.focus_seek_bar_bg);
				v.setVisibility(View.INVISIBLE);

				mZoomIncButton.setVisibility(View.INVISIBLE);
				mZoomDecButton.setVisibility(View.INVISIBLE);

				v = findViewById(R.id.btn_voice);
				v.setVisibility(View.INVISIBLE);

				v = findViewById(R.id.counter);
				v.setVisibility(View.VISIBLE);

				v = findViewById(R.id.btn_open_system_album);
				v.setVisibility(View.INVISIBLE);

				mShutterButton
						.setBackgroundResource(R.drawable.gif_begin_record_btn_selecter);

				// Display only: startGifRecorder sets the real count from config.
				setFrameCounter(20);
			} else {
				View v = null;

				v = findViewById(R.id.btn_light);
				v.setVisibility(CameraManager.isFlashSupported() ? View.VISIBLE
						: View.INVISIBLE);

				v = findViewById(R.id.btn_voice);
				v.setVisibility(View.VISIBLE);

				v = findViewById(R.id.counter);
				v.setVisibility(View.INVISIBLE);

				v = findViewById(R.id.btn_open_system_album);
				v.setVisibility(View.VISIBLE);

				int visibility = CameraManager.isZoomSupported() ? View.VISIBLE
						: View.INVISIBLE;

				v = findViewById(R.id.focus_seek_bar_bg);
				v.setVisibility(visibility);

				mZoomIncButton.setVisibility(visibility);
				mZoomDecButton.setVisibility(visibility);

				mShutterButton
						.setBackgroundResource(R.drawable.camera_btn_take_selector);

				// Drops any pending one-shot frame request so it does not fire in still mode.
				camera.setOneShotPreviewCallback(null);
			}

			if (mMode == MODE_CAMERA_PROXY) {
				findViewById(R.id.btn_set).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.btn_set).setVisibility(View.VISIBLE);
			}

			mPreviewLayout.requestLayout();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder must be stored before openCamera, because openCamera(int) returns early while
		// it is null.
		mSurfaceHolder = holder;
		openCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is closed before the holder is cleared.
		closeCamera();
		mSurfaceHolder = null;
	}

	/**
	 * Releasing the focus key cancels focus, and releasing the camera key snaps. Together with
	 * onKeyLongPress, a long press on the camera key focuses and its release shoots.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean doProcess = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_FOCUS) {
			doFocus(false);
			doProcess = true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
			doSnap();
			doProcess = true;
		}

		return doProcess ? true : super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS:
			doFocus(true);
			return true;
		// The volume keys zoom only while the bar reports VISIBLE; otherwise they fall through to
		// default handling.
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (mZoomBar.getVisibility() == View.VISIBLE) {
				onZoomChanged(mZoomBar.getProgress() + 1);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (mZoomBar.getVisibility() == View.VISIBLE) {
				onZoomChanged(mZoomBar.getProgress() - 1);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			// While not idle, returning false without calling super skips the default handling of
			// these keys.
			if (mStatus != STATUS_IDLE) {
				return false;
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean doProcess = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA) {
			doFocus(true);
			doProcess = true;
		}

		return doProcess ? true : super.onKeyLongPress(keyCode, event);
	}

	/**
	 * Any touch dismisses the mode dialog. Only the preview views feed the gesture detector.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mModeDlg != null && mModeDlg.isShowing()) {
			mModeDlg.dismiss();
		}

		if (v.getId() == R.id.frame_layout || v.getId() == R.id.camera_preview
				|| v.getId() == R.id.frame) {
			return mGestureDetector.onTouchEvent(event);
		}

		return false;
	}

	/**
	 * Focus starts now, and the posted snap then sees FOCUSING and marks FOCUSING_SNAP_ON_FINISH.
	 * The following release keeps that state, so the picture is taken when focus completes.
	 */
	private void onEventDoSnap() {
		doFocus(true);

		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				doSnap();
				doFocus(false);
			}
		});
	}
}
