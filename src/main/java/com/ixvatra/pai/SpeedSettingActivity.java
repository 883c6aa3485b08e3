/*
 * Plays a frame list taken from VarCache as an animated preview and lets the user pick one of
 * three playback speeds by touching a third of a strip. The valid frames can be encoded to a GIF,
 * which is then saved to the gallery or shared. Encoding runs on a WorkThread that writes a fixed
 * cache file and reports "ret" and "out" through a KpCallback built with the activity's handler.
 * The frame list goes to and from the frame-selection screen as a VarCache key in the intent
 * extras. A returned list replaces the current one and restarts playback at the chosen speed.
 */
package com.ixvatra.pai;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvatra.image.DcimUtils;
import com.ixvatra.image.ImageList;
import com.ixvatra.image.KpImage;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;
import com.ixvatra.utils.VarCache;
import com.ixvatra.view.GifView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SpeedSettingActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Values passed to ImageList.setSpeed, picked by mSpeedIndex; the default index 1 selects 250.
	 */
	private static final int[] mSpeeds = { 500, 250, 125 };
	private ImageList mImageList;
	private View speed_tv1, speed_tv2, speed_tv3;
	private LinearLayout ll;
	private GifView mGifView;
	private int mSpeedIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_setting);
		enableCommOptionMenu(false);
		setTilteOnClickListener(this);
		ll = (LinearLayout) findViewById(R.id.speed_layout);
		ll.setOnTouchListener(this);
		speed_tv1 = findViewById(R.id.speed_tv1);
		speed_tv2 = findViewById(R.id.speed_tv2);
		speed_tv3 = findViewById(R.id.speed_tv3);

		mGifView = (GifView) findViewById(R.id.image_view);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		findViewById(R.id.speed_select_btn).setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		// The extras must carry the "imagelist" key pushed by the caller; the list is looked up in
		// VarCache by that key.
		ImageList imagelist = (ImageList) VarCache.getInstance().pop(bundle.getString("imagelist"));
		setImageList(imagelist);
	}

	private void setImageList(ImageList imagelist) {
		DisplayMetrics m = Utils.getDisplayMetrics(this);
		// The preview is 240 pixels scaled by density over 1.5: density 1.5 gives 240x240, and
		// density 2.0 gives 320x320.
		float ratio = m.density / 1.5F;
		mGifView.setPlaySize((int) (240 * ratio), (int) (240 * ratio), true);
		mImageList = imagelist;
		// The speed index is kept when the list is replaced, so a list returned from frame
		// selection plays at the speed already chosen.
		mImageList.setSpeed(mSpeeds[mSpeedIndex]);
		mGifView.setPlayList(mImageList);
		mGifView.play();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGifView != null) {
			mGifView.play();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mGifView != null) {
			mGifView.recycle();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGifView != null) {
			mGifView.recycle();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cm_btn_left:
			finish();
			break;
		case R.id.btn_save:
			save();
			break;
		case R.id.btn_share:
			share();
			break;
		case R.id.speed_select_btn:
			Intent intent = new Intent(this, GifPictureSelectedActivity.class);
			Bundle bundle = new Bundle();
			// The current list goes into VarCache under a new key; onActivityResult reads a list
			// back under the same extra name for request 1.
			bundle.putString("imagelist", VarCache.getInstance().push(mImageList));
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		}
	}

	private void doOneKeyShare(String path) {
		Intent i = new Intent(this, OneKeyShareActivity.class);
		Bundle extras = new Bundle();
		extras.putString("path", path);
		extras.putString("owner", "SpeedSettingActivity");
		extras.putInt("mode", 1);
		i.putExtras(extras);
		startActivity(i);
	}

	private ImageList getImageList() {
		ImageList imagelist = new ImageList();
		for (int i = 0; i < mImageList.size(); i++) {
			ImageList.ImageItem item = mImageList.get(i);
			// Only items flagged vaild are copied into the new list, and that list is what gets
			// encoded; mImageList itself is left unchanged.
			if (item.vaild) {
				imagelist.add(item);
			}
		}
		return imagelist;
	}

	private void share() {
		// Playback stops while encoding runs and is restarted in the callback whatever the result.
		mGifView.stop();
		IxvatraPai.showProgress(this, R.string.pic_effect_wait, R.string.msg_encode_gif);
		WorkThread thread = new WorkThread(getImageList(), new KpCallback(mHandler) {
			@Override
			protected void call(Map<String, Object> result) {
				mGifView.play();
				IxvatraPai.hideProgress();
				// A true "ret" means encoding succeeded and "out" is the written path; false shows
				// the failure toast instead.
				boolean b = (Boolean) result.get("ret");
				String out = (String) result.get("out");
				if (b) {
					doOneKeyShare(out);
				} else {
					Toast.makeText(SpeedSettingActivity.this, R.string.msg_encode_gif_failed, Toast.LENGTH_SHORT).show();
				}

			}
		});
		thread.start();

	}

	private void save() {
		mGifView.stop();
		IxvatraPai.showProgress(this, R.string.pic_effect_wait, R.string.msg_encode_gif);
		WorkThread thread = new WorkThread(getImageList(), new KpCallback(mHandler) {
			@Override
			protected void call(Map<String, Object> result) {
				mGifView.play();
				IxvatraPai.hideProgress();

				boolean b = (Boolean) result.get("ret");
				String out = (String) result.get("out");
				if (b) {
					File file = new File(out);
					// A non-null return from DcimUtils.addImage counts as saved; null gives the
					// save-failed toast.
					if (DcimUtils.addImage(SpeedSettingActivity.this, file, null) != null)
						Toast.makeText(SpeedSettingActivity.this, R.string.msg_save_file_successed, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(SpeedSettingActivity.this, R.string.msg_save_file_failed, Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(SpeedSettingActivity.this, R.string.msg_encode_gif_failed, Toast.LENGTH_SHORT).show();
			}
		});
		thread.start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			ImageList imagelist = (ImageList) VarCache.getInstance().pop(bundle.getString("imagelist"));
			setImageList(imagelist);
		}
	}

	private static class WorkThread extends Thread {
		private ImageList mImageList;
		private KpCallback mCallback;

		public WorkThread(ImageList imagelist, KpCallback callback) {
			mImageList = imagelist;
			mCallback = callback;
		}

		@Override
		public void run() {
			// Save and share both write this same file, so each encode replaces the previous
			// output.
			File outFile = new File("/sdcard/keniupai/cache/", "out.gif");
			boolean b = KpImage.encodeGif(mImageList, outFile.getPath());
			if (mCallback != null) {
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("ret", b);
				result.put("out", outFile.getPath());
				mCallback.doCall(result);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v.getId() == R.id.speed_layout) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			int width = ll.getWidth();
			int height = ll.getHeight();
			// The strip is split into thirds by integer division. At width 300, x from 1 to 99
			// picks index 0, 101 to 199 picks index 1 and 201 to 299 picks index 2. An x of 0, 100
			// or 200, or a y outside the height, matches no branch and keeps the old index.
			if (x > 0 && x < width / 3 && y > 0 && y < height) {
				speed_tv1.setVisibility(View.VISIBLE);
				speed_tv2.setVisibility(View.INVISIBLE);
				speed_tv3.setVisibility(View.INVISIBLE);
				mSpeedIndex = 0;
			} else if (x > width / 3 && x < width / 3 * 2 && y > 0 && y < height) {
				speed_tv1.setVisibility(View.INVISIBLE);
				speed_tv2.setVisibility(View.VISIBLE);
				speed_tv3.setVisibility(View.INVISIBLE);
				mSpeedIndex = 1;
			} else if (x > width / 3 * 2 && x < width && y > 0 && y < height) {
				speed_tv1.setVisibility(View.INVISIBLE);
				speed_tv2.setVisibility(View.INVISIBLE);
				speed_tv3.setVisibility(View.VISIBLE);
				mSpeedIndex = 2;
			}
			// The speed is applied again on every touch event, even when no branch changed the
			// index.
			if (mImageList != null) {
				mImageList.setSpeed(mSpeeds[mSpeedIndex]);
			}
		}

		// Returning false leaves the event unconsumed, so the layout's own touch handling still
		// runs.
		return false;
	}

}
