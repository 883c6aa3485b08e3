/*
 * Shows a login prompt for one source, asks for a name and a password, and hands them to a
 * KpCallback. The constructor builds the title, the icon, two buttons and the inflated layout, and
 * onClick checks the fields. Because dismiss() does nothing, a button press leaves the dialog
 * open. Only xDismiss(), called on cancel and by the negative button, really closes it.
 */
package com.ixvatra.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatra.pai.R;
import com.ixvatra.source.KpSource;
import com.ixvatra.source.SourceManager;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.SkinManager;

import java.util.HashMap;
import java.util.Map;

public class XAuthDialog extends AlertDialog implements
	android.content.DialogInterface.OnClickListener{
	
	private View mView;
	
	private KpCallback mCallback;
	
	private EditText mTvName;
	private EditText mTvPassword;

    public XAuthDialog (Context context, KpSource.ID srcId, KpCallback callback) {
        super(context);      
        
        mCallback = callback;
        
        mView = SkinManager.getLayoutInflater().inflate(R.layout.dialog_xauth, null);
        
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.btn_login), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), this);
        
        setTitle(String.format(context.getString(R.string.dialog_xauth_fmt_title), SourceManager.getSourceName(srcId)));
        
        // Only these three sources set an icon; any other source ID leaves the dialog without one.
        switch (srcId) {
			case SINA_WEIBO:
				setIcon(R.drawable.icon_sina);
				break;
			case RENREN_SNS:
				setIcon(R.drawable.icon_renren);
				break;
			case QQ_WEIBO:
				setIcon(R.drawable.icon_qq);
				break;
		}       
        setView(mView);
        
        mTvName = (EditText)mView.findViewById(R.id.name);
        mTvPassword = (EditText)mView.findViewById(R.id.password);
        
        mTvName.setFocusable(true);
        
        // Asks for the soft keyboard to be shown as soon as the dialog opens, so the name field
        // can be typed into at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
	
	// Buttons must not close the dialog on their own; use xDismiss() instead
	@Override
	public void dismiss() {
	}
	
	@Override
	public void cancel() {
		// Dialog.cancel() closes through dismiss(), which is a no-op here, so xDismiss() must
		// follow or the dialog would stay on screen.
		super.cancel();
		
		xDismiss();
	}
	
	public void xDismiss() {
		super.dismiss();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which){
			
		case BUTTON_NEGATIVE:
			xDismiss();
			break;

		case BUTTON_POSITIVE:
			String name = mTvName.getText().toString();
			String password = mTvPassword.getText().toString();
			// With an empty field, only a toast is shown and the dialog stays open for another
			// try.
			if (name.length() == 0 || password.length() == 0) {
				Toast.makeText(getContext(), R.string.msg_name_or_password_empty, Toast.LENGTH_SHORT).show();
			} else {
	        	Map<String, Object> map = new HashMap<String, Object>();
	        	map.put("name", name);
	        	map.put("password", password);
	        	// The callback gets the keys "name" and "password". The dialog is not closed here,
	        	// so closing is left to a later xDismiss().
	        	mCallback.doCall(map);
			}
			break;

		}
	}
}
