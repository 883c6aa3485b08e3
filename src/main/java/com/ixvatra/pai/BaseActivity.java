/*
 * Common base for the app's screens. It calls KeyGuard's rock startup lock check with false on
 * create and resume and with true on stop. It keeps each screen's skin in step with SkinManager: a
 * skin saved in ConfigManager but not yet loaded is loaded before the skin is applied. A screen
 * that resumes after the loaded skin changed finishes and restarts itself with its own intent,
 * setting mSkinChanging. It also provides the shared options menu, the update query with its
 * result callback, and helpers for the title bar views found in setContentView.
 */
package com.ixvatra.pai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatra.dialog.AboutDialog;
import com.ixvatra.dialog.UpdateDialog;
import com.ixvatra.net.NetworkUtils;
import com.ixvatra.update.UpdateManager;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KeyGuard;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.SkinManager;
import com.ixvatra.utils.Utils;

import java.util.List;
import java.util.Map;

public class BaseActivity extends Activity {

    /**
     * Created on the thread that constructs the activity and given to the KpCallbacks in
     * subclasses and below.
     */
    protected Handler mHandler = new Handler();
    /**
     * Name of the skin this instance was styled with, compared in onResume against SkinManager's
     * current name.
     */
    private String mSkinName = null;
    protected boolean mSkinChanging = false;
    /**
     * True while the running query was started by checkAutoUpdate, which silences the error and
     * "no new version" toasts; a menu query sets it back to false.
     */
    private boolean mAutoUpdateQuery = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        KeyGuard.getInstance().checkRockStartupLock(false);
        
        // 检查皮肤是否更新过，如果更新过则重新加载皮肤
        String skinName = ConfigManager.readSkin();
        String curSkinName = SkinManager.getSkinName();
        // Names that Utils.isEmpty treats as empty all count as the default skin, so a reload
        // happens only when exactly one side is empty or both are non-empty and differ.
        if (Utils.isEmpty(skinName) ? !Utils.isEmpty(curSkinName) : !skinName.equals(curSkinName))
            SkinManager.loadSkin();
        mSkinName = SkinManager.getSkinName();
        
        // The skin is applied before super.onCreate, and the menu is turned off until a subclass
        // calls enableCommOptionMenu.
        SkinManager.setSkin(this);
        mEnableOptionMenu = false;
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        KeyGuard.getInstance().checkRockStartupLock(true);
        super.onStop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        KeyGuard.getInstance().checkRockStartupLock(false);
        // 如果皮肤有变化，重新刷皮肤
        String skinName = SkinManager.getSkinName();
        if (Utils.isEmpty(skinName) ? Utils.isEmpty(mSkinName) : skinName.equals(mSkinName)) {
            mSkinChanging = false;
            return;
        }
        mSkinChanging = true;
        // Finishing and then starting the same intent creates a fresh instance whose onCreate
        // applies the new skin; subclasses can read mSkinChanging to tell this case apart.
        finish();
		Intent intent =  getIntent();
		startActivity( intent );
    }
    
    
    protected boolean mEnableOptionMenu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu while disabled or while IxvatraPai.mIsProxyMode is set.
        if (!mEnableOptionMenu || IxvatraPai.mIsProxyMode)
            return false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While disabled, a selection is reported as handled without doing anything.
        if (!mEnableOptionMenu)
            return true;
        switch (item.getItemId()) {
        case R.id.menu_update:
            // A query starts only when UpdateManager is idle, so repeated taps during one do
            // nothing; the progress shown here is hidden in mQueryUpdateCallback.
            if (UpdateManager.getInstance().getStatus() == UpdateManager.STATUS_IDEL) {
                IxvatraPai.showProgress(this, R.string.menu_update, R.string.msg_update_querying);
                mAutoUpdateQuery = false;
                UpdateManager.getInstance().query(mQueryUpdateCallback);
            }
            break;
        case R.id.menu_help:
            HelpActivity.doStartActivity(this);
            break;
        case R.id.menu_advanced_setting:
            SettingActivity.doStartActivity(this);
            break;
        case R.id.menu_skin:
            ChangeSkinActivity.doStartActivity(this);
            break;
        case R.id.menu_about:
            AboutDialog.show(this);
            break;
        default:
            return false;    
        }
        return true;
    }
    
    public void enableCommOptionMenu(boolean enable) {
        mEnableOptionMenu = enable;
    }
    
    protected void checkAutoUpdate() {
        if (!NetworkUtils.IsWifiNetworkAvailable(this))
            return;
        long now_time = System.currentTimeMillis();
        // Runs at most once per 24 hours (86,400,000 ms) and only on Wi-Fi; the time is stored
        // before querying, so a failed query also waits a day. For example, last check at T: at
        // T+23h nothing happens, at T+24h a query starts.
        if (ConfigManager.getCheckUpdateTime() + (1*24*60*60*1000) <= now_time) {
            ConfigManager.setCheckUpdateTime(now_time);
            mAutoUpdateQuery = true;
            UpdateManager.getInstance().query(mQueryUpdateCallback);
        }
    }
    
    private KpCallback mQueryUpdateCallback = new KpCallback(mHandler) {
        @Override
        public void call(Map<String, Object> result) {
            // Also called for automatic queries, where no progress was shown.
            IxvatraPai.hideProgress();
            // Negative values show a network error, 0 opens UpdateDialog with "fileList", and 1
            // shows "no new version"; any other value does nothing.
            int ret = (Integer) result.get("ret");
            if (ret < 0) {
                if (!mAutoUpdateQuery)
                    Toast.makeText(BaseActivity.this,
                            R.string.msg_update_net_error, Toast.LENGTH_SHORT).show();
            } else if (ret == 0) {
                // Status is checked again, so the dialog appears only if UpdateManager is idle
                // when the result arrives.
                if (UpdateManager.getInstance().getStatus() == UpdateManager.STATUS_IDEL) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> fileList = (List<Map<String, String>>) result.get("fileList");
                    UpdateDialog dlg = new UpdateDialog(BaseActivity.this, fileList);
                    dlg.show();
                }
            } else if (ret == 1) {
                if (!mAutoUpdateQuery)
                    Toast.makeText(BaseActivity.this,
                            R.string.msg_update_no_new_version, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    @Override    
    public void setContentView(int layoutResID) {
    	super.setContentView(layoutResID);
    	// The title views are found only if the layout contains cm_ly_title; otherwise they stay
    	// null and the title setters below do nothing.
    	mTitleLayout = findViewById(R.id.cm_ly_title);
    	if ( mTitleLayout != null) {
    		mBtnLeft = (Button)findViewById(R.id.cm_btn_left);
    		mBtnRight = (Button)findViewById(R.id.cm_btn_right);
    		mTvTitle = (TextView)findViewById(R.id.cm_tv_title);
    	}
    }
    
    protected void setTilteOnClickListener( View.OnClickListener l ) {
    	if ( mBtnLeft != null ) {
    		mBtnLeft.setOnClickListener(l);
    	}
    	if ( mBtnRight != null ) {
    		mBtnRight.setOnClickListener(l);
    	}
    }
    
    /**
     * Null text clears and hides the view with GONE; any other text shows it.
     */
    private void setViewText( TextView v, String text )
    {
    	if ( v == null )
    		return;
    	if ( text != null ) {
    		v.setText(text);
    		v.setVisibility(View.VISIBLE);
    	} else {
    		v.setText("");
    		v.setVisibility(View.GONE);
    	}
    }

    protected TextView mTvTitle;
    
    public void setTitleText( String text ) {
    	setViewText(mTvTitle, text);
    }
    public void setTitleText( int id ) {
    	setTitleText( getString(id) );
    }
    protected Button mBtnLeft;
    public void setLeftButtonText( String text ) {
    	setViewText(mBtnLeft, text);
    }
    public void setLeftButtonText( int id ) {
    	setLeftButtonText( getString(id) );
    }	
    protected Button mBtnRight;
    public void setRightButtonText( String text ) {
    	setViewText(mBtnRight, text);
    }
    public void setRightButtonText( int id ) {
    	setRightButtonText( getString(id) );
    }
    
    protected View mTitleLayout;
    
    public void setLeftButtonStyle( int btnStyle ) {
    	if ( mBtnLeft != null ) {
    		// Padding is read first because setting a background can replace the view's padding
    		// with the drawable's, and it is restored afterwards.
    		int pLeft = mBtnLeft.getPaddingLeft();
    		int pTop = mBtnLeft.getPaddingTop();
    		int pRight = mBtnLeft.getPaddingRight();
    		int pBottom = mBtnLeft.getPaddingBottom();
    		// Styles 0 and 1 change the background and left padding; any other value only
    		// re-applies the existing padding.
    		if ( btnStyle == 0 ) {
    			mBtnLeft.setBackgroundResource(R.drawable.title_btn_selector);
    			pLeft = (int)getResources().getDimension(R.dimen.title_btn_padding_left1);
    		} else if ( btnStyle == 1 ) {
    			mBtnLeft.setBackgroundResource(R.drawable.title_btn_left_selector);
    			pLeft = (int)getResources().getDimension(R.dimen.title_btn_padding_left2);
    		}
    		mBtnLeft.setPadding(pLeft, pTop, pRight, pBottom);
    	}
    }

    protected void resetScreenOn()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    protected void keepScreenOnAwhile()
    {
        // The flag stays set until resetScreenOn clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
