/*
 * Shows an AlertDialog built from this builder and then swaps its content for the first-open
 * layout. The shown dialog is kept so that hide can reach it.
 */
package com.ixvatra.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.ixvatra.pai.R;
import com.ixvatra.utils.SkinManager;

public class FirstInstallPromptDialog extends AlertDialog.Builder implements
    View.OnTouchListener, View.OnClickListener{

    private AlertDialog mFirstInstallPrompt = null;
	public FirstInstallPromptDialog(Context context) {
		super(context);
	}
	
	/**
	 * Works only after show, which sets mFirstInstallPrompt. It hides the dialog rather than
	 * dismissing it, so the same dialog can be shown again.
	 */
	public void hide(){
		mFirstInstallPrompt.hide();
	}
	
	public AlertDialog show(){
		mFirstInstallPrompt = super.show();
        
        View view = SkinManager.getLayoutInflater().inflate(R.layout.activity_first_open, null);
        mFirstInstallPrompt.setContentView(view);
        return mFirstInstallPrompt;
	}
	
	@Override
    public void onClick(View v) {
    }

    @Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		motionEvent.getX();
        motionEvent.getY();
        return false;
    }

}
