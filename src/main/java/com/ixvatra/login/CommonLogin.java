/*
 * Starts a login for a chosen source after a network check, and turns a login's result code into a
 * toast.
 */
package com.ixvatra.login;

import android.content.Context;
import android.widget.Toast;

import com.ixvatra.net.NetworkUtils;
import com.ixvatra.pai.R;
import com.ixvatra.source.KpSource;
import com.ixvatra.utils.KpCallback;

public class CommonLogin {
	
	/**
	 * ERROR_OK shows the success toast, ERROR_CANCLE shows nothing, and any other code shows the
	 * failure toast.
	 */
	public static void showError(Context context, int error) {
		if (error == KpSource.ERROR_OK) {
			Toast.makeText(context, R.string.msg_set_accout_successed, Toast.LENGTH_SHORT).show();
		} else if (error != KpSource.ERROR_CANCLE) {
			// -12: the user cancelled the authorization page, no message
			Toast.makeText(context, R.string.msg_set_accout_failed, Toast.LENGTH_SHORT).show();
		}
	}
				
	/**
	 * Returns false only when offline; otherwise it returns true at once, before the login ends,
	 * and the outcome arrives later through callback. An id other than the three handled ones does
	 * nothing and still returns true.
	 */
	public static boolean askLogin(KpSource.ID id, Context context, KpCallback callback) {
		boolean ret = true;
		
		if (!NetworkUtils.IsNetworkAvailable(context)) {
		    Toast.makeText(context, R.string.one_key_share_network, Toast.LENGTH_SHORT).show();
		    ret = false;
		} else {
		    switch (id) {
		    	case SINA_WEIBO:
		    		SinaWeiboLogin.XAuthLogin(context, callback);
		    		break;
		    		
		    	case RENREN_SNS:
		    		RenrenSnsLogin.OAuthLogin(context, callback);
		    		break;
		    		
		    	case QQ_WEIBO:
		    		QQWeiboLogin.OAuthLogin(context, callback);
		    		break;
		    		
		    	default:
		    		break;
		    }
		}
		
		return ret;
	}
}
