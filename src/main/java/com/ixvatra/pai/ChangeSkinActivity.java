/*
 * Screen for choosing one of four skins. Three parallel arrays map each index to a clickable view
 * id, a selection marker view id and a skin package file name; index 0 is the default skin, which
 * has no package. Clicking a skin whose package exists, or the default, moves the marker, saves
 * the name through ConfigManager and restarts the screen so BaseActivity loads it. A missing
 * package opens DownloadSkinDialog, whose success callback retries the switch without offering
 * another download. mSkinIdNow holds the view id of the marked skin.
 */
package com.ixvatra.pai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvatra.dialog.DownloadSkinDialog;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.SkinManager;
import com.ixvatra.utils.Utils;

import java.util.Map;

public class ChangeSkinActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Must keep the same length and order as the two arrays below.
     */
    private static final int[] mSkinIds = new int[]{
        R.id.change_skin1,
        R.id.change_skin2,
        R.id.change_skin3,
        R.id.change_skin4,
    };
    private static final int[] mSkinSelectedIds = new int[]{
        R.id.skin1_selected,
        R.id.skin2_selected,
        R.id.skin3_selected,
        R.id.skin4_selected,
    };
    // 第一项为默认皮肤，没有皮肤包
    private static final String[] mSkinNames = new String[]{
        null,
        "fenhongzhilian.apk",
        "qiaokeli.apk",
        "lvsexinqing.apk",
    };
    
    /**
     * View id of the marked skin; set to 0 before the first setCheckSkin, so no marker matches it
     * and none is cleared.
     */
    private int mSkinIdNow;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_skin);
        initResource();
    }

    public static void doStartActivity(Context context) {
        Intent intent = new Intent(context, ChangeSkinActivity.class);
        context.startActivity(intent);
    }
    
    public void initResource() {
        setTitleText(R.string.setting_change_skin_hint);
        setLeftButtonText(R.string.btn_return);
        setLeftButtonStyle(1);
        setTilteOnClickListener(this);
        
        findViewById(R.id.change_skin1).setOnClickListener(this);
        findViewById(R.id.change_skin2).setOnClickListener(this);
        findViewById(R.id.change_skin3).setOnClickListener(this);
        findViewById(R.id.change_skin4).setOnClickListener(this);
        
        mSkinIdNow = 0;
        // A stored name that matches no package, including null, selects the default skin.
        setCheckSkin(getSkinIdByName(ConfigManager.readSkin()));
    }
    
    private int getSkinIdByName(String name) {
        // Starts at 1 because index 0's name is null and cannot be used for equals. For example,
        // "qiaokeli.apk" matches at i=2 and gives R.id.change_skin3; unmatched names give the
        // default id.
        for (int i = 1; i < mSkinNames.length; ++i) {
            if (mSkinNames[i].equals(name)) {
                return mSkinIds[i];
            }
        }
        return mSkinIds[0];
    }
    
    private String getSkinNameById(int id) {
        // Ids that match nothing map to the default's null name.
        for (int i = 1; i < mSkinIds.length; ++i) {
            if (mSkinIds[i] == id) {
                return mSkinNames[i];
            }
        }
        return mSkinNames[0];
    }
    
    private void setCheckSkin(int id) {
        for (int i = 0; i < mSkinIds.length; ++i) {
            // One pass clears the old marker and sets the new one.
            if (mSkinIdNow == mSkinIds[i]) {
                findViewById(mSkinSelectedIds[i]).setBackgroundResource(0);
            } else if (id == mSkinIds[i]) {
                findViewById(mSkinSelectedIds[i]).setBackgroundResource(R.drawable.selected);
            }
        }
        mSkinIdNow = id;
    }
    
    private void onChangeSkin(int id, boolean checkDownload) {
        if (id != mSkinIdNow) {
            String name = getSkinNameById(id);
            // A null name is the default skin, which needs no package.
            if (name == null || SkinManager.isExistSkin(name)) {
                setCheckSkin(id);
                // mSkinIdNow was just set to id by setCheckSkin.
                changeSkin(mSkinIdNow);
            } else if (checkDownload) {
                // checkDownload is false for the retry from the download callback, so a skin still
                // missing after download does not reopen the dialog.
                DownloadSkinDialog dl = new DownloadSkinDialog(this, name, mDownloadSkinCallback);
                dl.show();
            }
        }
    }
    
    private KpCallback mDownloadSkinCallback = new KpCallback(mHandler) {
        @Override
        protected void call(Map<String, Object> result) {
            // "ret" must be a Boolean; on false nothing changes, and on true "name" identifies the
            // downloaded skin.
            Boolean ret = (Boolean)result.get("ret");
            if (ret) {
                String name = (String)result.get("name");
                int id = getSkinIdByName(name);
                onChangeSkin(id, false);
            }
        }
    };
    
    @Override
    public void onClick(View v) {
        for (int id : mSkinIds) {
            if (v.getId() == id) {
                onChangeSkin(id, true);
                return;
            }
        }
        switch (v.getId()) {
        case R.id.cm_btn_left:
            finish();
            break;
        }
    }
    
    private void changeSkin(int id) {
        String skinName = getSkinNameById(id);
        String curSkinName = SkinManager.getSkinName();
        // If SkinManager already has this skin loaded, only the marker moves and there is no
        // restart.
        if (Utils.isEmpty(skinName) ? Utils.isEmpty(curSkinName) : skinName.equals(curSkinName))
            return;

        // Saved before the restart so that the new instance's BaseActivity.onCreate sees a saved
        // skin that differs from the loaded one and loads it.
        ConfigManager.writeSkin(skinName);
        finish();
		Intent intent =  getIntent();
		startActivity( intent );
    }
}
