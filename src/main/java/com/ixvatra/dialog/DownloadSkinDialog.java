/*
 * Downloads one named skin in the background as soon as the dialog is shown, and shows its
 * progress. show starts DownloadSkinThread. The thread hands a throttled DownloadSkinKpCallback,
 * built on mHandler, to Downloader. When the download ends it shows a toast, dismisses the dialog
 * and then reports "ret" and "name" to the caller's callback. The negative button interrupts the
 * thread.
 */
package com.ixvatra.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatra.net.Downloader;
import com.ixvatra.pai.R;
import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.SkinManager;
import com.ixvatra.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadSkinDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private String mSkinName;
    private ProgressBar mProgressBar;
    private TextView mTotalNum;
    private Context mContext;
    
    /**
     * Made on the thread that builds the dialog. The download thread posts its toasts through it.
     */
    private Handler mHandler = new Handler();
    
    private DownloadSkinThread mDownloadThread;
    private KpCallback mCallback;
    /**
     * A new instance is made on every show, so its throttle time starts again at 0.
     */
    private KpCallback mDownloadCallback;
    
    public DownloadSkinDialog(Context context, String skin_name, KpCallback callback) {
        super(context);
        mCallback = callback;
        mContext = context;
        mSkinName = skin_name;
        initResource();
    }
    
    private void initResource() {
        View view = SkinManager.getLayoutInflater().inflate(R.layout.dialog_download_skin, null);
        mProgressBar = (ProgressBar) view.findViewById(R.id.dl_skin_progressbar);
        mTotalNum = (TextView) view.findViewById(R.id.total_number);
        
        setTitle(R.string.dl_skin_title);
        // The same button value that onClick checks.
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.dl_skin_btn_negative), this);
        setView(view);
    }
    
    private class DownloadSkinKpCallback extends KpCallback {
        private long mTime = 0;
        
        public DownloadSkinKpCallback() {
            super(mHandler);
        }

        @Override
        protected boolean pre_call(Map<String, Object> result) {
            boolean ret = false;
            
            // 每隔一定时间才通知一次
            long t = System.currentTimeMillis();
            if (mTime + 200 < t) {
                mTime = t;
                ret = true;
            }
            
            return ret;
        }

        @Override
        protected void call(Map<String, Object> result) {
            Integer content_length = (Integer) result.get("content_length");
            // Without a content length there is no progress to show. For example, 512000 of
            // 2048000 bytes puts the bar at 25.
            if (content_length != null) {
                Integer recv_length = (Integer) result.get("recv_length");
                
                mProgressBar.setProgress((int)((float) recv_length / content_length * 100));
                String total_num = Utils.formatSize(recv_length) + " / ";
                total_num += Utils.formatSize(content_length);
                mTotalNum.setText(total_num);
            }
        }
    }
   
    @Override
    public void show() {
        super.show();
        doDownloadSkin();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Interrupting only signals the thread. The download stops only if Downloader checks for
        // the interrupt.
        if (which == DialogInterface.BUTTON_NEGATIVE && mDownloadThread != null) {
            mDownloadThread.interrupt(); 
        }
    }

    private void doDownloadSkin() {
        mDownloadCallback = new DownloadSkinKpCallback();
        mDownloadThread = new DownloadSkinThread();
        mDownloadThread.start();
    }
    
    private class DownloadSkinThread extends Thread {
        @Override
        public void run() {
            File file = SkinManager.getSkinFile(mSkinName);
            // The download goes into a ".tmp" file next to the skin, so a partial download never
            // has the skin's own name. On success it is renamed, and on failure it is deleted.
            File tmp = new File(file.getPath() + ".tmp");
            // The skin folder is missing until the first skin arrives.
            file.getParentFile().mkdirs();
            // The URL is the update server, then "keniupai/", then the skin file name.
            String url = ConfigManager.getUpdateServ() + "keniupai/" + file.getName();
            boolean ret;
            
            Downloader download = new Downloader(url, null, tmp);
            ret = download.download(mDownloadCallback);
            
            if (ret) {
                tmp.renameTo(file);
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.dl_skin_success), Toast.LENGTH_SHORT).show();    
                    }
                });
                // Dialog.dismiss may be called from this worker thread, because it posts itself to
                // the dialog's own thread.
                dismiss();
            } else {
                tmp.delete();
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.dl_skin_fail), Toast.LENGTH_SHORT).show();    
                    }
                });
                dismiss();
            }
            // Runs on the download thread after dismiss. ret is true only if Downloader reported
            // success.
            if(mCallback != null){
            	Map<String, Object> result = new HashMap<String, Object>();
            	result.put("ret", ret);
            	result.put("name", mSkinName);
            	mCallback.doCall(result);
            }
        }
    }
}
