/*
 * Shows the settings screen: the login state of three account sources, a rock-startup toggle with
 * its advanced-settings link, entries to the skin and GIF size screens, and a list of stored
 * messages. Tapping a source logo calls CommonLogin with one shared callback, which refreshes the
 * account labels when a login succeeds. The message list comes from an adapter that queries
 * MessageDatabase again whenever row 0 is drawn. Deleting a message removes its file and database
 * row, then updates the adapter's count and redraws the list. The adapter's cursor is closed in
 * onDestroy.
 */
package com.ixvatra.pai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatra.database.MessageDatabase;
import com.ixvatra.login.CommonLogin;
import com.ixvatra.source.KpSource;
import com.ixvatra.source.SourceManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;

import java.io.File;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private Handler mHandler = new Handler();
    
    private MessageBoxAdapter mMessageBoxAdapter;
    private ListView mMessageBoxListView;
    private ScrollView mScrollView;
    private ImageView sinaLogo;
    private TextView sinaUserSate;
    private ImageView qqLogo;
    private TextView qqUserState;
    private ImageView xiaoneiLogo;
    private TextView xiaoneiUserState;

    /**
     * Runs when a login attempt ends; only a result whose "ret" is 0 refreshes the three account
     * labels, and a missing or other value leaves them as they were.
     */
    private KpCallback mLoginCallback = new KpCallback(mHandler) {
        @Override
        public void call(Map<String, Object> result) {
            Integer ret = (Integer) result.get("ret");
            
            if (ret != null && ret == 0) {
            	setTips();
            }
        }        
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitleText(R.string.activity_setting);
        setLeftButtonText(R.string.btn_finish);

        setLeftButtonStyle(1);
        enableCommOptionMenu(false);
    	// A true boolean extra "x" from the caller switches the left button text to the return
    	// label; without extras the finish label stays.
    	Bundle bundle = getIntent().getExtras();
    	if (bundle != null) {
    		if(bundle.getBoolean("x")){
    			setLeftButtonStyle(1);
    			setLeftButtonText(R.string.btn_return);
    		}
    	}
        setTilteOnClickListener(this);
        findViewById(R.id.setting_start_rock).setOnClickListener(this);
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        Button btnStartRock = ((Button) findViewById(R.id.setting_start_rock));
        // The height is 28 density-independent pixels scaled to the screen, for example 42 px at
        // density 1.5.
        btnStartRock.setHeight((int)((28*m.density)));
        mScrollView = (ScrollView)findViewById(R.id.setting_scroll_view);
        mScrollView.smoothScrollTo(0, 0);
        
        initBtnResource();
        findViewById(R.id.setting_advanced_textview_layout).setOnClickListener(this);
        findViewById(R.id.change_skin).setOnClickListener(this);
        // In proxy mode the skin-change entry is hidden, so its case in onClick cannot be reached
        // by a tap on this screen.
        if (IxvatraPai.mIsProxyMode) {
            findViewById(R.id.change_skin).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		// Redrawing makes the list call getView again, and once row 0 is drawn the database is
		// queried again, so changes made while another screen was on top appear.
		mMessageBoxAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The cursor is null when the last query found no messages, because getView closes and
    	// clears it in that case.
    	if (mMessageBoxAdapter.mMessageCursor != null)
    		mMessageBoxAdapter.mMessageCursor.close();
    }

    private void initBtnResource() {
    	sinaLogo = (ImageView)findViewById(R.id.sina_source_logo);
		sinaLogo.setOnClickListener(this);
		qqLogo = (ImageView)findViewById(R.id.qq_source_logo);
		qqLogo.setOnClickListener(this);
		xiaoneiLogo = (ImageView)findViewById(R.id.xiaonei_source_logo);
		xiaoneiLogo.setOnClickListener(this);
		setTips();
		
		mMessageBoxAdapter = new MessageBoxAdapter();
		mMessageBoxListView = (ListView)findViewById(R.id.setting_message_box);
		mMessageBoxListView.setAdapter(mMessageBoxAdapter);
		// This cursor only decides whether the message box section is shown at all and is closed
		// right away; the adapter keeps its own cursor.
		Cursor cursor = MessageDatabase.getInstance().selectAll();
		if(cursor.getCount() == 0) {
			findViewById(R.id.messagebox_layout).setVisibility(View.GONE);
		}
		cursor.close();
		
		findViewById(R.id.setting_selected_gif_size).setOnClickListener(this);
		
        updateRockStartup();
    }
	
	private void updateRockStartup() {
        TextView tips = (TextView) findViewById(R.id.setting_rock_clue);

        // The stored flag sets both the button image and whether the advanced-settings entry is
        // visible; onClick flips the flag and then calls this method again.
        if (ConfigManager.isRockStartup()) {
        	(findViewById(R.id.setting_start_rock)).setBackgroundResource(R.drawable.setting_rock_btn_open);
            tips.setText(getString(R.string.setting_source_has_open));
            findViewById(R.id.setting_advanced_textview_layout).setVisibility(View.VISIBLE);
        } else {
        	(findViewById(R.id.setting_start_rock)).setBackgroundResource(R.drawable.setting_rock_btn_close);
            tips.setText(getString(R.string.setting_source_has_close));
            findViewById(R.id.setting_advanced_textview_layout).setVisibility(View.GONE);
        }
    }


    public static void doStartActivity(Context context) {
        Intent it = new Intent(context, SettingActivity.class);
        context.startActivity(it);
    }
    
    private void setTips(){
    	String[] v;
    	String tips;
    	// An account counts as present only when readAccout returns a non-null array whose first
    	// entry is non-null; the same test is repeated for each of the three sources.
    	v = SourceManager.getInstance().readAccout(KpSource.ID.SINA_WEIBO);
		if(v==null || v[0] == null){
			tips =  getString(R.string.setting_source_no_user);
		}else{
			tips =  getString(R.string.setting_source_has_user);
		}
		sinaUserSate = (TextView)findViewById(R.id.sina_user_name);
		sinaUserSate.setText(tips);
		
		v = SourceManager.getInstance().readAccout(KpSource.ID.QQ_WEIBO);
		if(v==null || v[0] == null){
			tips =  getString(R.string.setting_source_no_user);
		}else{
			tips =  getString(R.string.setting_source_has_user);
		}
		qqUserState = (TextView)findViewById(R.id.qq_user_name);
		qqUserState.setText(tips);
		
		v = SourceManager.getInstance().readAccout(KpSource.ID.RENREN_SNS);
		if(v==null || v[0] == null){
			tips =  getString(R.string.setting_source_no_user);
		}else{
			tips =  getString(R.string.setting_source_has_user);
		}
		xiaoneiUserState = (TextView)findViewById(R.id.xiaonei_user_name);
		xiaoneiUserState.setText(tips);
    }
	
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.change_skin:
            {
                Intent it = new Intent(this, ChangeSkinActivity.class);
                startActivity(it);
            }
            break;
        case R.id.setting_start_rock:
            {
                ConfigManager.setRockStartup(!ConfigManager.isRockStartup());
                updateRockStartup();
            }
            break;
        case R.id.setting_advanced_textview_layout:
        	AdvancedSettingActivity.doStartActivity(this);
            break;
        case R.id.setting_selected_gif_size:
        	{
        		Intent it = new Intent(this, SelectGifSizeActivity.class);
        		startActivity(it);
        	}
        	break;
        case R.id.sina_source_logo:
			CommonLogin.askLogin(KpSource.ID.SINA_WEIBO, this, mLoginCallback);
        	break;
        case R.id.qq_source_logo:
			CommonLogin.askLogin(KpSource.ID.QQ_WEIBO, this, mLoginCallback);
        	break;
        case R.id.xiaonei_source_logo:
			CommonLogin.askLogin(KpSource.ID.RENREN_SNS, this, mLoginCallback);
        	break;
        case R.id.cm_btn_left:
        	finish();
        	break;
        case R.id.messagebox_content:
        	{
        		// The tag holds the row's four columns joined by commas, as built in getView, and
        		// is passed on whole as MessageInfo.
        		String dataInfo = (String)v.getTag();
        		Intent intent = new Intent(this, OneKeyShareActivity.class);
        		intent.putExtra("owner", "MessageBox");
        		intent.putExtra("MessageInfo", dataInfo);
        		startActivity(intent);
        	}
        	break;
        case R.id.messagebox_delete:
        	{
        		// The view is copied to a final local so the dialog's listener can reach it; the
        		// delete runs only on the positive button, and cancel just closes the dialog.
        		final View finalV = v;
	            new AlertDialog.Builder(this)
	            .setTitle(R.string.app_name)
	            .setMessage(R.string.msg_delete_message_hint)
	            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onDeleteMessage(finalV);
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
        	}
        	break;
        }
    }
    
    private void onDeleteMessage(View v) {
    	// The delete button's tag is column 0 and column 2 joined by a comma, so array[0] is the
    	// key passed to delete and array[1] is the file path.
    	String[] array = ((String)v.getTag()).split(",");
    	String date = array[0];
    	File file = new File(array[1]);
    	if(file.exists()) {
    		file.delete();
    	}
    	MessageDatabase DB = MessageDatabase.getInstance();
    	DB.delete(date);
    	Cursor cursor = DB.selectAll();
    	// When no message is left, the whole section is hidden instead of redrawing an empty list.
    	if(cursor.getCount() == 0) {
    		findViewById(R.id.messagebox_layout).setVisibility(View.GONE);
    	}else {
    		// The list asks getCount before row 0 re-queries, so the adapter takes the new count now.
    		mMessageBoxAdapter.mItemCount = cursor.getCount();
    		mMessageBoxAdapter.notifyDataSetChanged();
    	}
    	cursor.close();
    }
    
    
    /**
     * Position 0 reopens the cursor; every row is then read at its own position, in any order.
     */
    private class MessageBoxAdapter extends BaseAdapter{
    	private Cursor mMessageCursor;
    	/**
    	 * Count of the cursor opened last, or after a delete the count left. getCount reports this
    	 * count until position 0 is drawn again.
    	 */
    	private int mItemCount;
    	public MessageBoxAdapter() {
    		// This first query only sets the starting count; getView opens the cursor again when
    		// it draws row 0.
    		mMessageCursor = MessageDatabase.getInstance().selectAll();
    		mItemCount = mMessageCursor.getCount();
    	}

		@Override
		public int getCount() {
			return mItemCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;
			if(position == 0){
				mMessageCursor.close();
				mMessageCursor = null;
				mMessageCursor = MessageDatabase.getInstance().selectAll();
				mItemCount = mMessageCursor.getCount();
				// With no rows left, the cursor is closed and set to null and a blank row is
				// returned, so no column is read.
				if(mItemCount == 0){
					mMessageCursor.close();
					mMessageCursor=null;
					itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setting_messagebox_item, null);
					return itemView;
				}
			}
			// Rows other than 0 read from the cursor opened when row 0 was last drawn.
			mMessageCursor.moveToPosition(position);
			itemView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setting_messagebox_item, null);
			// 0, 消息日期
			// 1, 消息内容
			// 2, 路径名
			TextView msgText = (TextView)itemView.findViewById(R.id.messagebox_content);
			Button msgButton = (Button)itemView.findViewById(R.id.messagebox_delete);
			// The text's tag keeps columns 0 to 3, which are used to open the message in
			// OneKeyShareActivity.
			msgText.setTag(mMessageCursor.getString(0)+","+mMessageCursor.getString(1)+","+mMessageCursor.getString(2)+","+mMessageCursor.getString(3));
			String str = mMessageCursor.getString(1);
			// Previews are cut to 10 characters plus an ellipsis, so a 15-character message shows
			// its first 10 followed by "..."; messages of 10 or fewer characters are shown whole.
			if(str.length() > 10){
				str = (String) str.subSequence(0, 10);
				str += "...";
			}
			msgText.setText(str);
			// The delete button keeps only column 0 and column 2, the pair that onDeleteMessage
			// splits apart.
			msgButton.setTag(mMessageCursor.getString(0)+","+mMessageCursor.getString(2));
			// Both views send their clicks to the activity's onClick, which tells them apart by
			// view id.
			msgText.setOnClickListener(SettingActivity.this);
			msgButton.setOnClickListener(SettingActivity.this);
			
			return itemView;
		}
    }


}
