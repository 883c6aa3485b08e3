/*
 * A popup in the top-right corner offers camera, GIF and settings. It remembers the current mode
 * so that show can mark that button as pressed. Each tap sends a map to the callback whose
 * "action" is "camera", "gif" or "setting", and then closes the popup. show needs an Activity with
 * a content view and an initialised IxvatraPai.mWindowManager.
 */
package com.ixvatra.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ixvatra.pai.IxvatraPai;
import com.ixvatra.pai.R;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.SkinManager;

import java.util.HashMap;
import java.util.Map;

public class ChangeModeDialog extends PopupWindow implements View.OnClickListener {

    private View mContentView;
    private KpCallback mCallback;
    private Activity mActivity;
    /**
     * Index into mButtonIds: 0 is camera and 1 is GIF. Only the two mode buttons ever change it.
     */
    private int mModeIndex;
    /**
     * The order must match the mModeIndex values, with camera at 0 and GIF at 1.
     */
    private int[] mButtonIds;
    
    public ChangeModeDialog(Activity ac, KpCallback cb) {
        super(ac, null, android.R.attr.popupBackground);
        mActivity = ac;
        mCallback = cb;
        mModeIndex = 0;
        mButtonIds = new int[] {R.id.mode_takePicture, R.id.mode_gif};
        
        mContentView = SkinManager.getLayoutInflater().inflate(R.layout.dialog_change_mode_prompt, null);
        setContentView(mContentView);
            
        mContentView.findViewById(R.id.mode_gif).setOnClickListener(this);
        mContentView.findViewById(R.id.mode_setting).setOnClickListener(this);
        mContentView.findViewById(R.id.mode_takePicture).setOnClickListener(this);
    }
    
    /**
     * With Gravity.RIGHT, x is the offset measured from the right edge of the content view. The
     * size is 150 by 110 dp, so a density of 2.0 gives 300 by 220 pixels.
     */
    public void show(int x) {
        mContentView.findViewById(mButtonIds[mModeIndex]).setBackgroundResource(R.drawable.change_mode_pressed);
        Display dis = IxvatraPai.mWindowManager.getDefaultDisplay();
        @SuppressWarnings("deprecation")
        DisplayMetrics metric = new DisplayMetrics();
        dis.getMetrics(metric);
        
        View parent = mActivity.findViewById(android.R.id.content);
        setWidth((int) (150 * metric.density));
        setHeight((int) (110 * metric.density));
        showAtLocation(parent, Gravity.TOP | Gravity.RIGHT, x, 0);
    }
    
    @Override
    public void onClick(View v) {
        Map<String, Object> ret = new HashMap<String, Object>();
        
        switch (v.getId()) {
        case R.id.mode_takePicture:
            // The old highlight is cleared before mModeIndex changes, so on the next show only the
            // new mode appears pressed.
            mContentView.findViewById(mButtonIds[mModeIndex]).setBackgroundResource(R.drawable.change_mode_layout_selecter);
            mModeIndex = 0;
            ret.put("action", "camera");
            break;
            
        case R.id.mode_gif:
            mContentView.findViewById(mButtonIds[mModeIndex]).setBackgroundResource(R.drawable.change_mode_layout_selecter);
            mModeIndex = 1;
            ret.put("action", "gif");
            break;
            
        case R.id.mode_setting:
            // Settings clears the highlight but leaves mModeIndex alone, so the current mode is
            // kept and re-marked on the next show.
            mContentView.findViewById(mButtonIds[mModeIndex]).setBackgroundResource(R.drawable.change_mode_layout_selecter);
            ret.put("action", "setting");
            break;
            
        }
       
        // The callback gets the map before the popup is dismissed.
        mCallback.doCall(ret);
        dismiss();
    }
        
}
