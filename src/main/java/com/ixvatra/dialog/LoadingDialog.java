/*
 * A popup whose content is the dialog_loading layout. Its size and position are left to the
 * caller.
 */
package com.ixvatra.dialog;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.ixvatra.pai.R;
import com.ixvatra.utils.SkinManager;

public class LoadingDialog extends PopupWindow {
    public LoadingDialog(Context context) {
        super(context);
        
        View v = SkinManager.getLayoutInflater().inflate(R.layout.dialog_loading, null, false);
        setContentView(v);
    }
}
