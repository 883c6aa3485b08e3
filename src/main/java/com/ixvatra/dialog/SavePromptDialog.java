/*
 * A popup across the full width at the bottom of the screen, offering save, don't save and cancel.
 * Each button sends a map to the callback whose "action" is "save", "no_save" or "cancel", and
 * then closes the popup. show needs IxvatraPai.mWindowManager and mScreenWidth to be set.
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

public class SavePromptDialog extends PopupWindow implements View.OnClickListener {

    private KpCallback mCallback;
    private Activity mActivity;
    
    public SavePromptDialog(Activity ac, KpCallback cb) {
        super(ac, null, android.R.attr.popupBackground);
        mActivity = ac;
        mCallback = cb;
        
        View v = SkinManager.getLayoutInflater().inflate(R.layout.dialog_save_prompt, null);
        setContentView(v);
            
        v.findViewById(R.id.btn_save).setOnClickListener(this);
        v.findViewById(R.id.btn_donot_save).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // Outside touches and focus are enabled so the popup can react to touches outside it and
        // take key input.
        setOutsideTouchable(true);
        setFocusable(true);
    }
    
    public void show() {
        Display dis = IxvatraPai.mWindowManager.getDefaultDisplay();
        @SuppressWarnings("deprecation")
        DisplayMetrics metric = new DisplayMetrics();
        dis.getMetrics(metric);
        
        View parent = mActivity.findViewById(android.R.id.content);
        // The width comes from the app's recorded screen width. The height is 180 dp, so a density
        // of 1.5 gives 270 pixels.
        setWidth(IxvatraPai.mScreenWidth);
        setHeight((int) (180 * metric.density));
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    
    @Override
    public void onClick(View v) {
        Map<String, Object> ret = new HashMap<String, Object>();
        
        switch (v.getId()) {
        case R.id.btn_save:
            ret.put("action", "save");
            mCallback.doCall(ret);
            break;
            
        case R.id.btn_donot_save:
            ret.put("action", "no_save");
            mCallback.doCall(ret);
            break;
            
        case R.id.btn_cancel:
            ret.put("action", "cancel");
            mCallback.doCall(ret);
            break;
        }
       
        // Dismissed only after the callback has run.
        dismiss();
    }
    
    
}
