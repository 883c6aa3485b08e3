/*
 * Shares one image with a comment to several social sources selected in a list, and offers the
 * system share chooser as an alternative. Launch extras set the mode, the image path and the
 * comment. Mode 0 comes from the effect or speed screens and mode 1 from the message box. The
 * right button collects the checked sources that have not yet succeeded, and doShare submits each
 * one through SourceManager with a result callback and a progress callback. mSharingIds tracks
 * uploads in flight; when it empties, the progress dialog closes and sources that failed on the
 * network are offered for retry. finish() is intercepted to optionally save the comment and
 * unshared sources to the message database before xfinish() really closes.
 */
package com.ixvatra.pai;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatra.database.MessageDatabase;
import com.ixvatra.dialog.SavePromptDialog;
import com.ixvatra.dialog.ShareProgressDialog;
import com.ixvatra.image.ImageUtils;
import com.ixvatra.login.CommonLogin;
import com.ixvatra.net.NetworkUtils;
import com.ixvatra.report.ReportManager;
import com.ixvatra.source.KpSource;
import com.ixvatra.source.KpSource.ID;
import com.ixvatra.source.SourceManager;
import com.ixvatra.utils.FileUtils;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.SkinManager;
import com.ixvatra.utils.Utils;
import com.ixvatra.utils.VarCache;
import com.ixvatra.view.GifView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OneKeyShareActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {
	private Handler	                 mHandler                    = new Handler();
	/**
	 * Besides the origin, the mode decides how checkboxes are preset, how isCommentChanged judges
	 * a change, and whether saving updates an existing message row or inserts a new one.
	 */
	private int                      mMode                       = 0;                         // 是从EffectActivity、SpeedSettingActivity跳转过来的，还是从收件箱(MessageBox)跳转过来的

	private ListView                 mScreenView;
	private ScreenAdapter            mScreenAdapter;
	private SourceAdapter            mSourceListAdapter;
	private GifView                  mGifView;
	private ListView                 mSourceListView;
	private EditText                 mInputText;
	private TextView                 mLeaveWordNum;                                            // 剩余字数
	private String                   mInputPath;                                               // 输入的图片路径
	/**
	 * Stays null until the first share on a mobile network. After that, an empty string means the
	 * original image is used, and any other value is the resampled copy that later retries reuse.
	 */
	private String                   mTempInputPath;                                           // 输入的图片临时路径
	private Bitmap                   mBitmap;
	/**
	 * The comma-split "MessageInfo" extra. Index 0 is the database key, 1 the comment and 2 the
	 * image path, and entries from index 3 on are searched for source ID names.
	 */
	private String[]                 mMessageBox;
	private String                   mInputComment;                                            // 输入的图片备注
	/**
	 * Passed unchanged to every submitNews call. It is only set in mode 0, so in mode 1 it stays
	 * null.
	 */
	private double[]                 mLocation;		
	/**
	 * Shows the length of the whole comment, not a remaining count: typing "hello" formats the
	 * resource with 5.
	 */
	private TextWatcher              mTextWatcher                = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String num = String.format(getString(R.string.one_key_share_leave_word), mInputText
			        .getText().toString().length());
			mLeaveWordNum.setText(num);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private ArrayList<KpSource.ID>   mFailedIds;                                               // 分享失败的源IDS
	private ArrayList<KpSource.ID>   mSuccessedIds;                                             // 分享成功的源IDS
	private ArrayList<KpSource.ID>   mSharingIds;                                               // 正在分享的源IDS
	private ShareProgressDialog      mProgressDlg;
	
	/**
	 * This initializer runs after mHandler's because fields initialize in declaration order, so
	 * the callback receives a non-null handler. On ERROR_OK it rebuilds the source rows so their
	 * account tips reflect the new login.
	 */
	private KpCallback               mLoginCallback = new KpCallback(mHandler) {
		@Override
		public void call(Map<String, Object> ret) {
			Integer apiret = (Integer) ret.get("ret");
			if (apiret != null && apiret == KpSource.ERROR_OK) {
				mSourceListAdapter.loadResource();
				mSourceListAdapter.notifyDataSetChanged();
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onekeymain);

		enableCommOptionMenu(true);
		getExtrasData();

		mScreenAdapter = new ScreenAdapter();
		mScreenView = (ListView) findViewById(R.id.one_main_listview);
		mScreenView.setAdapter(mScreenAdapter);

		findViewById(R.id.one_btn_left).setOnClickListener(this);
		findViewById(R.id.one_btn_right).setOnClickListener(this);

		mInputText.setOnFocusChangeListener(this);

		mFailedIds = new ArrayList<KpSource.ID>(); // 分享失败Ids
		mSuccessedIds = new ArrayList<KpSource.ID>(); // 分享成功Ids
		mSharingIds = new ArrayList<KpSource.ID>(); // 分享Ids

		// 预先登陆所有的源
		SourceManager.getInstance().login(ID.ALL, null);
	}
	/**
	 * An owner other than the three recognised ones leaves the mode at 0 and mInputPath null. In
	 * mode 1, "7,hi,/a.jpg,X" gives the key "7", the comment "hi" and the path "/a.jpg".
	 */
	private void getExtrasData() {
		Bundle bundle = getIntent().getExtras();
		String owner = bundle.getString("owner");
		if (owner.equals("EffectActivity") || owner.equals("SpeedSettingActivity")) {
			mMode = 0; // 从EffectActivity或SpeedSettingActivity界面传来的信息
			mInputPath = bundle.getString("path"); // 图片的路径
			mLocation = bundle.getDoubleArray("location");
			// Pairs with the push in onDestroy, so the last text typed on this screen reappears
			// the next time it is opened from the effect or speed screens.
			mInputComment = (String) VarCache.getInstance().pop("comment");
		} else if (owner.equals("MessageBox")) {
			mMode = 1; // 从收件箱传来的数据
			mMessageBox = bundle.getString("MessageInfo").split(",");
			mInputPath = mMessageBox[2];
			mInputComment = mMessageBox[1];
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Reporting is skipped when no source succeeded and none failed with a network error;
		// other kinds of failure are never added to mFailedIds.
		if (mInputText != null) {
			// 记录最后一次输入
			String comment = mInputText.getText().toString();
			VarCache.getInstance().push("comment", comment);
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mSuccessedIds.size() != 0 || mFailedIds.size() != 0)
			ReportManager.getInstance().reportShared(mSuccessedIds, mFailedIds);
		
		super.onDestroy();
	}
	/**
	 * Returns silently when nothing failed on the network. Otherwise the failed source names are
	 * joined with commas, so two failures read "A,B" in the message.
	 */
	private void askReShare() {
		if (mFailedIds.size() == 0) {
			return;
		} else {
			StringBuilder sb = new StringBuilder();
			for (ID id : mFailedIds) {
				if (sb.length() != 0)
					sb.append(",");
				sb.append(SourceManager.getSourceName(id));
			}
			String msg = String.format(getString(R.string.msg_fmt_net_error_share_failed), sb.toString());
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(msg)
					.setNegativeButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A clone is passed because doShare clears mFailedIds before
							// iterating. Handing it the field itself would leave an empty list to
							// share.
							ArrayList<KpSource.ID> ids = (ArrayList<KpSource.ID>) mFailedIds.clone();
							doShare(ids);
						}
					})
					.setPositiveButton(R.string.btn_cancel, null);
			builder.create().show();
		}
	}
	/**
	 * Matches the enum name exactly against every comma-separated field, including the key,
	 * comment and path fields. It is only reached in mode 1.
	 */
	private boolean isInMessageBox(ID id) {
		boolean ret = false;
		String[] messageFields = getIntent().getExtras().getString("MessageInfo").split(",");
		for (String field : messageFields) {
			if (field.equals(id.name())) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	private boolean haveAccout(ID id) {
		return SourceManager.getInstance().readAccout(id) != null;
	}
	/**
	 * mFailedIds is cleared first so the retry prompt lists only this round's network failures. An
	 * empty or blank comment is replaced by the hint string.
	 */
	private void doShare(ArrayList<KpSource.ID> ids) {
		if (ids == null || ids.size() == 0)
			return;
		// 每次分享前需要清理失败源
		mFailedIds.clear();

		// 检测网络是否可用
		if (!NetworkUtils.IsNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.one_key_share_network), 2000).show();
			return;
		}

		String comment = mInputText.getText().toString().trim();
		if (comment.length() == 0)
			comment = getString(R.string.one_key_share_comment_hint);

		/*
		 * 如果是移动网络分享，超过阈值的非GIF图片重采样到440 * 440以内再分享
		 */

		String inputPath = mInputPath;

		// On a mobile network, a non-GIF file over 150 * 1024 = 153600 bytes is decoded to fit
		// 440x440 and saved as JPEG at quality 100 to a fixed cache file. A 300 KB JPEG uses the
		// copy, while a 100 KB JPEG or a GIF of any size uses the original. Setting the path to ""
		// before the attempt means the attempt runs once per activity, and a failure falls back to
		// the original.
		if (NetworkUtils.IsMobileNetworkAvailable(this)) {

			if (mTempInputPath == null) {
				// 失败直接使用原图，不需要做任何操作
				mTempInputPath = "";

				String ext_name = FileUtils.getExtName(mInputPath);
				if (!"gif".equalsIgnoreCase(ext_name) 
					&& new File(mInputPath).length() > 150 * 1024) { // 150K作为转换的阈值
					final String path = "/sdcard/keniupai/cache/share50.jpg";
					Bitmap bmp = ImageUtils.loadBitmap(mInputPath,
							440,
							440);
					if (bmp != null) {
						if (ImageUtils.saveBitmap(bmp, path, Bitmap.CompressFormat.JPEG, 100)) {
							mTempInputPath = path;
						}
						bmp.recycle();
					}
				}
			}

			if (mTempInputPath != null && mTempInputPath.length() != 0) {
				inputPath = mTempInputPath;
			}
		}

		// Sources still uploading or already successful are skipped, so tapping share twice does
		// not resubmit them. Each submitted source gets its own callbacks, keyed by its ID.
		for (ID id : ids) {
			if (mSharingIds.contains(id))
				continue; // 在分享中，无需继续分享
			if (mSuccessedIds.contains(id))
				continue; // 已经成功过，不需要再次分享
			mSharingIds.add(id);
			SourceManager
				.getInstance()
				.submitNews(
					id,
					new ShareResultCallback(id),
					comment,
					inputPath,
					null,
					mLocation,
					new ShareProgressCallback(id));
		}
		// The dialog is rebuilt after the loop so it reflects the current in-flight set.
		showShareProgress();
	}
	private class ShareProgressCallback extends KpCallback {
		private KpSource.ID mSourceId;
		private long        mTime   = 0;

		public ShareProgressCallback(KpSource.ID id) {
			super(mHandler);
			mSourceId = id;
		}
		/**
		 * Returns true only when more than 50 ms have passed since the last accepted update, and
		 * the first update passes because mTime starts at 0. Events at 1000, 1030 and 1060 ms give
		 * true, false and true.
		 */
		@Override
		protected boolean pre_call(Map<String, Object> ret) {
			long time = System.currentTimeMillis();
			boolean bCallback = false;
			if (mTime + 50 < time) {
				mTime = time;
				bCallback = true;
			}
			return bCallback;
		}

		@Override
		protected void call(Map<String, Object> ret) {
			// Both byte counts are unboxed directly, so each progress map must carry "send_bytes"
			// and "total_bytes".
			Integer sendBytes = (Integer) ret.get("send_bytes");
			Integer totalBytes = (Integer) ret.get("total_bytes");
			if (mProgressDlg != null)
				mProgressDlg.update(mSourceId, sendBytes.intValue(), totalBytes.intValue());
		}
	}

	class ShareResultCallback extends KpCallback {
		private KpSource.ID mSourceId;

		public ShareResultCallback(KpSource.ID id) {
			super(mHandler);
			mSourceId = id;
		}
		/**
		 * Any non-null "ret" counts as success, whatever its value. On failure, only ERROR_NETWORK
		 * adds the source to the retry list, ERROR_ALREAY_EXIST gets its own message, and every
		 * other case uses the generic failure text. The dialog row is set to 100 on success and -1
		 * on failure.
		 */
		@Override
		public void call(Map<String, Object> ret) {
			String msg;

			Object result = ret.get("ret"); // 非空表示分享成功
			if (result != null) {
				msg = String.format(getString(R.string.msg_fmt_share_successed),
				                    SourceManager.getSourceName(mSourceId));
				Toast.makeText(OneKeyShareActivity.this, msg, Toast.LENGTH_SHORT).show();
				if (mProgressDlg != null) {
					mProgressDlg.update(mSourceId, msg, 100);
				}
				mSuccessedIds.add(mSourceId);
			} else {
				msg = null;
				int fmt = R.string.msg_fmt_share_failed;
				Integer last_err = (Integer) ret.get("last_err");
				if (last_err != null) {
					if (last_err == KpSource.ERROR_NETWORK) {
						mFailedIds.add(mSourceId);
					} else if (last_err == KpSource.ERROR_ALREAY_EXIST) {
						fmt = R.string.msg_fmt_alreay_exist_shared_failed;
						msg = String.format(getString(fmt), SourceManager.getSourceName(mSourceId));
					}
				}
				if (msg == null) {
					msg = String.format(getString(fmt), SourceManager.getSourceName(mSourceId));
				}
				Toast.makeText(OneKeyShareActivity.this, msg, Toast.LENGTH_SHORT).show();
				if (mProgressDlg != null) {
					mProgressDlg.update(mSourceId, msg, -1);
				}
			}
			// The source leaves the in-flight set on both success and failure, so the retry prompt
			// appears only after the last pending upload answers.
			mSharingIds.remove(mSourceId);
			if (mSharingIds.size() == 0) {
				hideShareProgress();
				// 询问是否需要重新分享
				askReShare();
			}
		}
	}
	// 弹出进度框
	private void showShareProgress() {
		// Any earlier dialog is dismissed before the new one is built from the current mSharingIds.
		hideShareProgress();

		mProgressDlg = new ShareProgressDialog(this, mSharingIds);
		mProgressDlg.show();
	}
	/**
	 * The reference is kept after dismissal, and callbacks check only for null before updating it.
	 */
	private void hideShareProgress() {
		if (mProgressDlg != null)
			mProgressDlg.xDismiss();
	}
	/**
	 * A null list means no box is checked, while an empty list means every checked source has
	 * already succeeded.
	 */
	private void onShare() {
		ArrayList<KpSource.ID> ids = getUnSharedIds();
		if (ids == null) {
			Toast.makeText(this, R.string.msg_not_select_share_source, Toast.LENGTH_SHORT).show();
		} else if (ids.size() == 0) {
			Toast.makeText(this, R.string.msg_select_share_source_successed, Toast.LENGTH_SHORT).show();
		} else {
			doShare(ids);
		}
	}
	/**
	 * Walks the list's current child views and maps child i to adapter item i, reading each
	 * checkbox. The result is null when nothing is checked. onShare, savePictureComment and
	 * isCommentChanged all use it.
	 */
	private ArrayList<KpSource.ID> getUnSharedIds() {
		ArrayList<KpSource.ID> ids = null;
		for (int i = 0; i < mSourceListView.getChildCount(); i++) {
			View v = mSourceListView.getChildAt(i);
			CheckBox ck = (CheckBox) v.findViewById(R.id.one_key_checkbox);
			if (ck.isChecked()) { // 被选中
				if (ids == null)
					ids = new ArrayList<KpSource.ID>();
				SourceItemData data = (SourceItemData) mSourceListAdapter.getItem(i);
				if (!mSuccessedIds.contains(data.id)) { // 没分享成功
					ids.add(data.id);
				}
			}
		}
		return ids;
	}
	/**
	 * A tap on a source row opens the login for that source after a network check. The left and
	 * right buttons go to the system chooser and to sharing.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof SourceItemView) { // itemlistview的按钮
			if (!NetworkUtils.IsNetworkAvailable(this)) {
				Toast.makeText(this, getString(R.string.one_key_share_network), 2000).show();
				return;
			}
			SourceItemData d = ((SourceItemView) v).getData();
			CommonLogin.askLogin(d.id, this, mLoginCallback);
		} else {
			switch (v.getId()) {
			case R.id.one_btn_left: {
				onOtherShare();
				break;
			}
			case R.id.one_btn_right: { // 分享
				onShare();
				break;
			}
			}
		}
	}
	/**
	 * Every call to finish() runs the save prompt instead of closing; xfinish is the only path
	 * that actually closes.
	 */
	@Override
	public void finish() {	
		savePictureComment();
	}
	public void xfinish() {
		super.finish();
	}
	/**
	 * The prompt appears only when no source has succeeded and isCommentChanged is true. On
	 * "save", the stored source field joins the checked but unshared names, e.g. "A,B", and is
	 * null when nothing is checked. Mode 0 copies the image into the msg folder as
	 * "yyyyMMddHHmmss_" plus the original file name and inserts a row under that timestamp.
	 * "cancel" keeps the activity open.
	 */
	private void savePictureComment() {
		KpCallback call = new KpCallback() {
			@Override
			protected void call(Map<String, Object> ret) {
				String action = (String) ret.get("action");
				if (action.equals("save")) { // 保存
					String comment = mInputText.getText().toString();
					if (comment.equals(""))
						comment = getString(R.string.one_key_share_comment_hint);
					String result = null;
					// 标记为没有分享成功的源ID
					ArrayList<KpSource.ID> ids = getUnSharedIds();
					if (ids != null) {
						for (KpSource.ID id : ids) {
							if (result == null)
								result = id.name();
							else result += "," + id.name();
						}
					}
					if (mMode == 1) {
						MessageDatabase.getInstance().update(mMessageBox[0], comment, result);
					} else if (mMode == 0) {
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
						String time = df.format(new Date());
						File inputFile = new File(mInputPath);
						File outputFile  = new File("/sdcard/keniupai/msg/", time + "_" + inputFile.getName());
						FileUtils.copyFile(inputFile, outputFile);
						MessageDatabase.getInstance().insert(time, comment, outputFile.getPath(), result);
					}
					xfinish();
				} else if (action.equals("no_save")){ // 不保存
					xfinish();
				} else if (action.equals("cancel")) { // 取消
					// do nothing
				}
			}
		};
		if (mSuccessedIds.size() == 0 && isCommentChanged()) {
			SavePromptDialog dlg = new SavePromptDialog(this, call);
			dlg.show();
		} else 
			xfinish();
	}
	/**
	 * Empty text counts as unchanged in mode 0 when there was no original comment; otherwise it is
	 * compared as the hint string. In mode 1, an identical comment still counts as changed when
	 * any checked, unshared source name is not contained in a stored field from index 3 on.
	 */
	private boolean isCommentChanged() {
		boolean bChanged = false;
		String comment = mInputText.getText().toString();
		if (Utils.isEmpty(comment)) {
			if (mMode == 0 && Utils.isEmpty(mInputComment))
				return false;
			else 
				comment = getString(R.string.one_key_share_comment_hint);
		}
		if (!comment.equals(mInputComment)) {
			bChanged = true;
		} else {
			if (mMode == 0) {
				bChanged = false;
			} else if (mMode == 1) {
				ArrayList<KpSource.ID> ids = getUnSharedIds();
				if (ids != null) {
					for (KpSource.ID id : ids) {
						boolean bExist = false;
						for (int i = 3; i < mMessageBox.length; i ++) {
							if (mMessageBox[i].contains(id.name())) {
								bExist = true;
								break;
							}
						}
						if (bExist == false) {
							bChanged = true;
							break;
						}
					}
				}		
			}
		}
		return bChanged;
	}
	/**
	 * Sends the original file, never the resampled copy, as a file Uri. A toast replaces the
	 * chooser when no activity can handle it.
	 */
	private void onOtherShare() {
		Intent it = new Intent();
		it.setAction(Intent.ACTION_SEND);
        it.setType("image/*");
        it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mInputPath)));
		try { 
			startActivity(Intent.createChooser(it, getString(R.string.title_shared_to)));
		} catch(ActivityNotFoundException e) {
			Toast.makeText(this, R.string.msg_no_way_to_share_image, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Holds a single prebuilt view. getView returns it, or the recycled view when one is given.
	 */
	public class ScreenAdapter extends BaseAdapter {
		private View[] mData = new View[1];	
		public ScreenAdapter() {
			loadSource();
		}
		/**
		 * Assigns the activity fields mGifView, mSourceListView, mSourceListAdapter, mInputText
		 * and mLeaveWordNum, so they are null until this adapter is constructed. With no comment,
		 * the hint string is set as real text, not as a hint. The preview is 97 dp square: at
		 * density 2.0 it is 194 px.
		 */
		private void loadSource() {
			View v = SkinManager.getLayoutInflater().inflate(R.layout.activity_onekeyshare, null);
			mGifView = (GifView) v.findViewById(R.id.one_pic_view); // 设置gif
			mSourceListView = (ListView) v.findViewById(R.id.one_pic_list);
			mSourceListAdapter = new SourceAdapter();
			mSourceListView.setAdapter(mSourceListAdapter);

			mInputText = (EditText) v.findViewById(R.id.one_pic_comment);
			if (!Utils.isEmpty(mInputComment))
				mInputText.setText(mInputComment);
			else
				mInputText.setText(getString(R.string.one_key_share_comment_hint));

			mInputText.addTextChangedListener(mTextWatcher);
			mLeaveWordNum = (TextView) v.findViewById(R.id.showLeaveNum);

			String str = String.format(getString(R.string.one_key_share_leave_word), mInputText
			        .getText().toString().length());
			mLeaveWordNum.setText(str);

			mData[0] = v;
			DisplayMetrics outMetrics = Utils.getDisplayMetrics(OneKeyShareActivity.this);
			mGifView.setPlaySize((int) (97 * outMetrics.density), (int) (97 * outMetrics.density),
			        false);
			mGifView.setPlayFile(mInputPath, false);
			mGifView.play();
		}
		@Override
		public int getCount() {
			return mData.length;
		}
		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= mData.length)
				return null;
			return mData[position];
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				return mData[position];
			} else {
				return convertView;
			}
		}
	}
	/**
	 * sourceLogo and sourceName hold resource IDs, and tip holds the account-state text shown
	 * under the name.
	 */
	static class SourceItemData {
		ID		id;
		int		sourceLogo;
		int			sourceName;
		String      tip;
	}
	public class SourceAdapter extends BaseAdapter {
		private List<SourceItemData> mData;
		public SourceAdapter() {
			mData = new ArrayList<SourceItemData>();
			loadResource();
		}
		@Override
		public int getCount() {
			return mData.size();
		}
		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Rebuilds the three fixed rows in the same order each time, creating new data objects.
		 * The tip depends on whether an account is stored for that source.
		 */
		public void loadResource() {
			mData.clear();

			SourceItemData si = new SourceItemData();
			si.id = ID.SINA_WEIBO;
			si.sourceLogo = R.drawable.icon_sina;
			si.sourceName = R.string.sina_weibo;
			si.tip = haveAccout(si.id) ? getString(R.string.setting_source_has_user)
			        : getString(R.string.setting_source_no_user);
			mData.add(si);

			si = new SourceItemData();
			si.id = ID.QQ_WEIBO;
			si.sourceLogo = R.drawable.icon_qq;
			si.sourceName = R.string.qq_weibo;
			si.tip = haveAccout(si.id) ? getString(R.string.setting_source_has_user)
			        : getString(R.string.setting_source_no_user);
			mData.add(si);

			si = new SourceItemData();
			si.id = ID.RENREN_SNS;
			si.sourceLogo = R.drawable.icon_renren;
			si.sourceName = R.string.renren_sns;
			si.tip = haveAccout(si.id) ? getString(R.string.setting_source_has_user)
			        : getString(R.string.setting_source_no_user);
			mData.add(si);
		}
		/**
		 * A recycled row is kept only when it already shows the same data object. After
		 * loadResource every row is rebuilt, which reapplies the checkbox presets.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (mData == null) {
				return view;
			}
			SourceItemData listItemData = (SourceItemData) getItem(position);
			if (convertView == null) {
				view = new SourceItemView(OneKeyShareActivity.this);
				((SourceItemView) view).setData(listItemData);
			} else {
				view = convertView;
				if (((SourceItemView) view).getData() != listItemData) {
					view = new SourceItemView(OneKeyShareActivity.this);
					((SourceItemView) view).setData(listItemData);
				}
			}
			return view;
		}
	}
	/**
	 * A tap anywhere on the row reaches the activity's onClick. The checkbox tag points back to
	 * the row so onCheckedChanged can find its data.
	 */
	public class SourceItemView extends LinearLayout {
		private ImageView	mSourceLogo;
		private TextView	mSourceName;
		private TextView	mUserName;
		private CheckBox    mCheckBox;
		private SourceItemData mData;

		public SourceItemView(Context context) {
			super(context);
			LayoutInflater inflater = SkinManager.getLayoutInflater();
			setOnClickListener(OneKeyShareActivity.this);
			inflater.inflate(R.layout.activity_one_key_listviewitem, this);
			mSourceLogo = (ImageView) findViewById(R.id.source_logo);
			mSourceName = (TextView) findViewById(R.id.source_name);
			mUserName = (TextView) findViewById(R.id.user_name);
			mCheckBox = (CheckBox) findViewById(R.id.one_key_checkbox);
		}
		/**
		 * Mode 1 presets the checkbox from the message box fields, and mode 0 checks every source
		 * that has a stored account.
		 */
		public void setData(SourceItemData data) {
			mData = data;
			mSourceLogo.setImageResource(data.sourceLogo);
			mSourceName.setText(data.sourceName);
			mUserName.setText(data.tip);
			if (mMode == 1) // 复用此控件用于MessageBox的界面重新更新
				mCheckBox.setChecked(isInMessageBox(data.id));
			else if (mMode == 0)
				mCheckBox.setChecked(haveAccout(data.id));
			mCheckBox.setOnCheckedChangeListener(OneKeyShareActivity.this); // 每次都需要设置，因为必须在设置Checked之后才允许调用changeListener
			mCheckBox.setTag(this);
		}
		public SourceItemData getData() {
			return mData;
		}
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == mInputText) {
			if (hasFocus) {
				mInputText.setHint(null);
			} else {
				String comment = mInputText.getText().toString().trim();
				if (comment.length() == 0) { // 没输入内容，重新显示hint
					mInputText.setHint(R.string.one_key_share_comment_hint);
				}
			}
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) { // 如果选中了，查询是否已登录，没有登录就提示登录
			Object tag = buttonView.getTag();
			if (tag instanceof SourceItemView) {
				SourceItemView v = (SourceItemView) tag;
				SourceItemData d = v.getData();
				if (!haveAccout(d.id)) {
					if (CommonLogin.askLogin(d.id, this, mLoginCallback) == false)
						buttonView.setChecked(false);
				}
			}
		}
	}
}
