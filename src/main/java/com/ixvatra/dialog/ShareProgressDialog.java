/*
 * Shows share progress in one row per target: Sina Weibo, QQ Weibo and Renren. Only the targets in
 * the given id list are visible. Callers send updates through either update overload. dismiss is
 * overridden to do nothing, so only cancel, the "background" button or xDismiss can close the
 * dialog.
 */
package com.ixvatra.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatra.pai.R;
import com.ixvatra.source.KpSource;
import com.ixvatra.source.SourceManager;
import com.ixvatra.utils.SkinManager;
import com.ixvatra.utils.Utils;

import java.util.List;

public class ShareProgressDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private String mFmtConnect;
    private String mFmtUpload;
    private List<KpSource.ID> mSourceIDs;
    /**
     * Inflated as a field initialiser, which runs before the constructor body, so the initSource
     * calls there can already use mView.
     */
    private View mView = SkinManager.getLayoutInflater().inflate(R.layout.dialog_share_progress, null);

    public ShareProgressDialog(Context context, List<KpSource.ID> ids) {
        super(context);
        mFmtConnect = context.getString(R.string.share_progress_fmt_connect);
        mFmtUpload = context.getString(R.string.share_progress_fmt_upload);
        mSourceIDs = ids;
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.btn_background), this);
        setTitle(R.string.dialog_share_progress);
        setView(mView);
        
        initSource(KpSource.ID.SINA_WEIBO, R.id.ly_sina);
        initSource(KpSource.ID.QQ_WEIBO, R.id.ly_qq);
        initSource(KpSource.ID.RENREN_SNS, R.id.ly_renren);
    }

    /**
     * Because this does nothing, the dialog stays open when a button is pressed or other code
     * calls dismiss.
     */
    @Override
    public void dismiss() {
        // 不让其自动消失
    }
    
    @Override
    public void cancel() {
    		// Dialog.cancel ends by calling dismiss, which does nothing here, so xDismiss has to
    		// close the dialog.
    		super.cancel();
    		xDismiss();
    }
    
    public void xDismiss() {
        super.dismiss();
    }
    
    /**
     * Rows that are hidden still get their "connecting" text and a progress of 0.
     */
    private void initSource(final KpSource.ID id, int layout_id) {
        boolean visible = mSourceIDs.contains(id);
        mView.findViewById(layout_id).setVisibility(visible ? View.VISIBLE : View.GONE);
        // 设置初始状态
        String msg = String.format(mFmtConnect, SourceManager.getSourceName(id));
        update(id, msg, 0); 
    }
    
    /**
     * progress -1 leaves the bar as it is, and a null msg leaves the text as it is. progress 0
     * also sets the bar's maximum to 100. Any id other than the three known targets changes
     * nothing.
     */
    public void update(KpSource.ID id, String msg, int progress) {
        TextView tv = null;
        ProgressBar pg = null;
        
        switch (id) {
        case SINA_WEIBO:
            tv = (TextView) mView.findViewById(R.id.tv_sina);
            pg = (ProgressBar) mView.findViewById(R.id.pg_sina);
            break;
            
        case RENREN_SNS:
            tv = (TextView) mView.findViewById(R.id.tv_renren);
            pg = (ProgressBar) mView.findViewById(R.id.pg_renren);
            break;
            
        case QQ_WEIBO:
            tv = (TextView) mView.findViewById(R.id.tv_qq);
            pg = (ProgressBar) mView.findViewById(R.id.pg_qq);
            break;
        }
        
        if (tv == null || pg == null) {
            return;
        }
        
        if (progress == 0) {
            pg.setMax(100);
        }
        
        if (msg != null) {
            tv.setText(msg);
        }
        
        if (progress != -1) {
            pg.setProgress(progress);
        }
    }
    
    /**
     * The percentage is computed in float. For example, 300 of 1200 bytes gives 25. With
     * total_bytes at 0, 0/0 is NaN and casts to 0, while any other sent count gives Infinity and
     * casts to Integer.MAX_VALUE.
     */
    public void update(KpSource.ID id, int send_bytes, int total_bytes) {
        String msg = String.format(mFmtUpload, SourceManager.getSourceName(id), 
                Utils.formatSize(send_bytes), Utils.formatSize(total_bytes));
        update(id, msg, (int)((float)send_bytes / total_bytes  * 100));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closes only the dialog. The uploads are not touched by this click.
        if (which == AlertDialog.BUTTON_NEGATIVE) {
            xDismiss();
        }
    }
}
