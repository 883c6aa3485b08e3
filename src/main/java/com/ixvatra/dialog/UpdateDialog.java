/*
 * Lists the pending update files, each a map with "ver", "size", "type", "desc" and "url", and
 * starts UpdateManager's update when the positive button is pressed. mUpdateCallback runs through
 * mHandler. A result holding "updateItem" means the whole update has ended: it shows a toast if
 * "ret" is negative and closes the dialog. Other results carry a download "status" that moves the
 * progress bar or reports a failed file. As in the share dialog, dismiss does nothing, and only
 * xDismiss closes the dialog.
 */
package com.ixvatra.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatra.net.Downloader;
import com.ixvatra.pai.R;
import com.ixvatra.update.UpdateManager;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.SkinManager;
import com.ixvatra.utils.Utils;

import java.util.List;
import java.util.Map;

public class UpdateDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private Context mContext;
    private TextView mInfo;
    private ProgressBar mProgressBar;
    private List<Map<String, String>> mFileList;
    private Handler mHandler = new Handler();
    /**
     * Takes two kinds of result. A map with "updateItem" is the final outcome. Any other map must
     * carry an Integer "status".
     */
    private KpCallback mUpdateCallback = new KpCallback(mHandler) {
        @Override
        public void call(Map<String, Object> result) {
            Object updateItem = result.get("updateItem");
            if (updateItem != null) {
                Integer errCode = (Integer) result.get("ret");
                if (errCode < 0) {
                    Toast.makeText(mContext, R.string.msg_update_failed, Toast.LENGTH_SHORT).show(); 
                }
                xDismiss();
            } else {
                int status = (Integer) result.get("status");
                if (status == Downloader.STATUS_DOWNLOADING) {
                    // 正在下载更新文件
                    String url = (String) result.get("url");
                    int content_length = (Integer) result.get("content_length");
                    int recv_length = (Integer) result.get("recv_length");
                
                    // An unknown length (-1) is replaced by the "size" listed for the file with
                    // the same url.
                    if (content_length == -1) {
                        // For example, a listed size of "2048000" with 1024000 bytes received
                        // gives 50.
                        content_length = Integer.valueOf(findFileItemByUrl(url).get("size"));
                    }
                    float percent = (float) recv_length / content_length * 100;
                
                    // setFileList sets the maximum to 99, so a value of 100 is clamped and shows
                    // as a full bar.
                    mProgressBar.setProgress((int) percent);
                } else if (status == Downloader.STATUS_FINISH) {
                    int errCode = (Integer) result.get("ret");
                    if (errCode < 0) {
                        Toast.makeText(mContext, R.string.msg_download_update_failed, Toast.LENGTH_SHORT).show();
                    }
                }
               
            }
        }
    };
    
    public UpdateDialog(Context context, List<Map<String, String>> file_list) {
        super(context);
        mContext = context;
        
        View v = SkinManager.getLayoutInflater().inflate(R.layout.dialog_update, null);
        mInfo = (TextView) v.findViewById(R.id.info);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        mProgressBar.setVisibility(View.GONE);
        mInfo.setMovementMethod(ScrollingMovementMethod.getInstance()); 
        
        setTitle(R.string.menu_update);
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.btn_update), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), this);
        setView(v);
        
        setFileList(file_list);
    }

    /**
     * Every item needs numeric "size" and "type" strings, because Integer.valueOf throws on
     * anything else. An empty desc picks the three-argument info2 template, and a non-empty one
     * picks info1 with desc as a fourth argument.
     */
    private void setFileList(List<Map<String, String>> file_list) {
        mFileList = file_list;
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> item : file_list) {
            String info;
            String ver = item.get("ver");
            int size = Integer.valueOf(item.get("size"));
            int type = Integer.valueOf(item.get("type"));
            String desc = item.get("desc");
            
            if (Utils.isEmpty(desc)) {
                info = String.format(
                    mContext.getString(R.string.update_fmt_file_item_info2), 
                    UpdateManager.getUpdateTypeName(mContext, type),
                    ver,
                    Utils.formatSize(size)
                );
            } else {
                // Turns a literal backslash-n in the description into a real line break.
                desc = desc.replace("\\n", "\n");
                info = String.format(
                    mContext.getString(R.string.update_fmt_file_item_info1), 
                    UpdateManager.getUpdateTypeName(mContext, type),
                    ver,
                    Utils.formatSize(size),
                    desc
                );
            }
            
            sb.append(info);
        }
        mInfo.setText(sb.toString());
        
        mProgressBar.setMax(99);
        mProgressBar.setProgress(0);
    }
    
    /**
     * Starts only when UpdateManager is idle, so tapping again while an update is running starts
     * nothing new. getButton is null until the dialog has been shown.
     */
    public void update() {
        if (UpdateManager.getInstance().getStatus() == UpdateManager.STATUS_IDEL) {
            mProgressBar.setVisibility(View.VISIBLE);
            setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.btn_updating), this);
            Button bt = getButton(AlertDialog.BUTTON_POSITIVE);
            if (bt != null) {
                bt.setEnabled(false);
            }
            UpdateManager.getInstance().update(mContext, mUpdateCallback, mFileList);
        }
    }
    
    /**
     * Returns the first item whose "url" equals the given one, or null if none does. Every item
     * must have a non-null "url".
     */
    private Map<String, String> findFileItemByUrl(String _url) {
        for (Map<String, String> item : mFileList) {
            String url = item.get("url");
            if (url.equals(_url)) {
                return item;
            }
        }
        return null;
    }
    
    @Override
    public void dismiss() {
        // 不让其自动消失
    }
    
    @Override
    public void cancel() {
    		super.cancel();
    		xDismiss();
    }
    
    public void xDismiss() {
        super.dismiss();
    }
    
    /**
     * dismiss does nothing, so the dialog stays open after the positive press while the update
     * runs. The negative button, cancel and the final update result are what close it.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            update();
            break;
            
        case DialogInterface.BUTTON_NEGATIVE:
            xDismiss();
            break;
            
        }
    }
}
