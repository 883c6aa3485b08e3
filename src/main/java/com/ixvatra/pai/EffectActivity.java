/*
 * Lets the user apply one of a row of image effects or frames to a single photo or to every frame
 * of a GIF frame list, preview the result in a GifView, and then save, share, return or hand it
 * on. Button position in mBtnIds is the shared index for mBtns, mOutputPaths and mFileSaveds:
 * positions 0 to 15 are effects (0 is the original) and 16 to 26 are frames. onEffect is the
 * central selection step: it updates the highlight and either replays a cached output or starts a
 * WorkThread whose callback stores and plays the result. An effect and a frame can be stacked:
 * when the selection moves from one group to the other, the earlier choice becomes mPrevBtnIndex
 * and its output is used as the new input. In GIF mode the final render runs the prior choice and
 * the current one as two chained WorkThread passes over all frames before the speed-setting screen
 * opens.
 */
package com.ixvatra.pai;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixvatra.image.DcimUtils;
import com.ixvatra.image.ImageList;
import com.ixvatra.image.ImageUtils;
import com.ixvatra.image.KpImage;
import com.ixvatra.image.RotateBitmap;
import com.ixvatra.utils.FileUtils;
import com.ixvatra.utils.KpCallback;
import com.ixvatra.utils.Utils;
import com.ixvatra.utils.VarCache;
import com.ixvatra.view.GifView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EffectActivity extends BaseActivity 
implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * A button's tag string is passed to WorkThread, where effect buttons have it parsed as an
	 * effect number and frame buttons use it as an asset file name.
	 */
	private static final int[] mBtnIds = {
		R.id.effect_original,
		R.id.effect_1,
		R.id.effect_2,
		R.id.effect_3,
		R.id.effect_4,
		R.id.effect_5,
		R.id.effect_6,
		R.id.effect_7,
		R.id.effect_8,
		R.id.effect_9,
		R.id.effect_10,
		R.id.effect_11,
		R.id.effect_12,
		R.id.effect_13,
		R.id.effect_14,
		R.id.effect_15,
		R.id.effect_101,
		R.id.effect_102,
		R.id.effect_103,
		R.id.effect_104,
		R.id.effect_105,
		R.id.effect_106,
		R.id.effect_107,
		R.id.effect_108,
		R.id.effect_109,
		R.id.effect_110,
		R.id.effect_111,
	};
	
	/**
	 * True for positions 16 to 26 inclusive.
	 */
	private static  boolean isFrameBtnIndex(int index)
	{
		return index >= MIN_FRAME_ID_INDEX && index <= MAX_FRAME_ID_INDEX;
	}
	
	/**
	 * True for positions 0 to 15 inclusive, so the original button counts as an effect.
	 */
	private static boolean isEffectBtnIndex(int index)
	{
		return index >= MIN_EFFECT_ID_INDEX && index <= MAX_EFFECT_ID_INDEX;
	}
	
	/**
	 * Steps back with wrap-around inside the current group, so a fling never crosses from effects
	 * to frames: 0 gives 15, 16 gives 26, and 7 gives 6.
	 */
	private int  getPrevBtnIndex(int index_cur)
	{
		if( index_cur==MIN_EFFECT_ID_INDEX )
			return MAX_EFFECT_ID_INDEX;
		else if( index_cur==MIN_FRAME_ID_INDEX )
			return MAX_FRAME_ID_INDEX;
		return index_cur-1;
	}
	
	/**
	 * Mirror of getPrevBtnIndex: 15 wraps to 0, 26 wraps to 16, and 7 gives 8.
	 */
	private static int  getNextBtnIndex(int index_cur)
	{
		if( index_cur==MAX_EFFECT_ID_INDEX )
			return MIN_EFFECT_ID_INDEX;
		else if( index_cur==MAX_FRAME_ID_INDEX )
			return MIN_FRAME_ID_INDEX;
		return index_cur+1;
	}
	
	/**
	 * These four bounds must match the layout of mBtnIds; adding or moving a button means updating
	 * them.
	 */
	private static final int MIN_EFFECT_ID_INDEX = 0;
	private static final int MAX_EFFECT_ID_INDEX = 15;
	private static final int MIN_FRAME_ID_INDEX = 16;
	private static final int MAX_FRAME_ID_INDEX = 26;
	/**
	 * Request code for the album picker, matched again in onActivityResult.
	 */
	final private int SYSTEM_ALBUM = 1;
	
	/**
	 * Output path cached per button index, null until that button's preview has finished; whenever
	 * an entry is cleared, its file is deleted as well.
	 */
	private String[] mOutputPaths;
	/**
	 * Set for a button once onStore has added its output to the gallery, so a second tap reports
	 * it as already saved.
	 */
	private boolean[] mFileSaveds;
	
	/**
	 * Set by onClick just before onEffect so that a tap does not move the strip; flings and the
	 * initial load leave it false, so the strip scrolls to follow them.
	 */
	private boolean mIsEffectBtnPressed = false;
	
	private ImageButton mBtns[];
	
	private Button mTitleLeftBtn;
	private Button mTitleRightBtn;
	private Button mSystemAlbum;
	private Button mReTakeGif;
	private Button mNextBtn;
    private ImageButton mPreviousBtn = null;
    private GifView mGifView;
    
    private double mLocation[];
    
    private int mMode;
    
    private String mInputPath = null;
    private ImageList mInputList = new ImageList();
    
    /**
     * mPrevBtnIndex holds the choice from the other group that the current output is stacked on,
     * or 0 when nothing is stacked.
     */
    private int mBtnIndex = 0;
    private int mPrevBtnIndex = 0;
    /**
     * True when the current button's output was built on mPrevBtnIndex's output; that output is
     * then discarded on the next group switch because it contains the old base.
     */
    private boolean mUsePrevOutputPath = false;
	
    private HorizontalScrollView mScrollView;

    private GestureDetector mGestureDetector;
    
	/**
	 * Applies one button's effect or frame to each image of a list off the UI thread, then passes
	 * the new list and the button index to the callback under the keys imagelist and btnindex.
	 */
	private static class WorkThread extends Thread
    {
	    private KpCallback mCallback;
	    private Context mContext;
	    private int mBtnIndex;
	    private ImageList mInputList;
	    private String mTag;
	    
	    /**
	     * mEffectIndex 0 means no effect; mFrameObject is a handle from KpImage.loadFrame, nonzero
	     * only while a frame is loaded.
	     */
	    private int	mEffectIndex = 0;
	    private int	mFrameObject = 0;
	    
	    public WorkThread(Context context, String tag, int btnIndex, ImageList inputList, KpCallback callback) 
	    {
	    	mCallback = callback;
	        mContext = context;
	        mBtnIndex = btnIndex;
	        mInputList = inputList;
	        mTag = tag;
	    }
	    
	    @Override
	    public void run() 
	    {
    		// init must load the frame before execEffect uses it, and uninit releases it only
    		// after doCall has returned.
    		init();
    		
    		ImageList outputList = execEffect(mInputList);
    		
    		if (mCallback != null)
    		{
    			HashMap<String, Object> result = new HashMap<String, Object>();
    			result.put("imagelist", outputList);
    			result.put("btnindex", mBtnIndex);
    			mCallback.doCall(result);
    		}
    		
    		uninit();
    	}
	    
	    private void uninit()
	    {
	    	if( mFrameObject!=0 )
	    	{
	    		KpImage.unloadFrame(mFrameObject);
	    		mFrameObject = 0;
	    	}
	    }
	    
	    private void init()
	    {
        	// A tag of 0 leaves mEffectIndex at 0, so execEffect returns each input file
        	// unchanged; a non-numeric tag makes Integer.valueOf throw NumberFormatException.
        	if( EffectActivity.isEffectBtnIndex(mBtnIndex) )
        	{
        		mEffectIndex = Integer.valueOf(mTag);
        	}
        	else if( EffectActivity.isFrameBtnIndex(mBtnIndex) )
        	{
        		{
	        		// The frame asset is copied into the cache directory only when no copy exists
	        		// there, and later runs reuse that copy.
	        		File frmFile = new File("/sdcard/keniupai/cache/", mTag);
	        		if( !frmFile.exists() )
	        			FileUtils.dumpAssetFile(mContext, mTag, frmFile);
	        		
	        		// The extension picks the frame type, jpg for mask and frm for easy; any other
	        		// extension leaves 0, no frame is loaded, and execEffect falls through to the
	        		// effect branch.
	        		int frmType = 0;
	        		String name = frmFile.getName();
	        		int dotIndex = name.lastIndexOf('.');
	        		if( dotIndex!=-1 )
	        		{
	        			String ext = name.substring(dotIndex+1);
	        			if( "jpg".equalsIgnoreCase(ext) )
	        				frmType = KpImage.FRAME_TYPE_MASK;
	        			else if( "frm".equalsIgnoreCase(ext) )
	        				frmType = KpImage.FRAME_TYPE_EASY;
	        				
	        		}
	        		if( frmType!=0 )
	        		{
	        			mFrameObject = KpImage.loadFrame(frmFile.getPath(), frmType);
	        			if( mFrameObject!=0 && frmType==KpImage.FRAME_TYPE_MASK )
	        			{
	        				// the color is encoded in the file name after the last '_'
	        				String color = null;
	        				// When the name has no underscore, color stays null and null is passed
	        				// to setFrameParam; for example, a mask named border_abc.jpg gets the
	        				// color value abc.
	        				int underscoreIndex = name.lastIndexOf('_');
	        				if( underscoreIndex!=-1 )
	        				{
		        				int colorEnd = name.lastIndexOf('.');
		        				if( colorEnd!=-1 )
		        					color = name.substring(underscoreIndex+1, colorEnd);
	        				}
	        				KpImage.setFrameParam(mFrameObject, "color", color);
	        				KpImage.setFrameParam(mFrameObject, "auto_rotate", "1");
	        			}
	        		}
        		}
        	}
	    }
	    
	    /**
	     * The output list has the same length and per-frame speeds as the input, with frame i
	     * mapped to output i.
	     */
	    private ImageList	execEffect(ImageList inlist)
	    {
	    	ImageList outlist = new ImageList();
	    	for(int i=0; i<inlist.size(); ++i)
	    	{
	    		File inFile = inlist.getFile(i);
	    		File outFile =  execEffect(inFile, i); 
	    		outlist.add(outFile, inlist.getSpeed(i));
	    	}
	    	return outlist;
	    }
	    
	    /**
	     * A loaded frame takes priority over an effect. When neither applies, the input file
	     * itself is returned and nothing is written. If the native call returns null, the output
	     * path is still returned even though nothing was saved to it.
	     */
	    private File execEffect(File inFile, int idxFrame)
	    {
	    	Bitmap bmp = null;
	    	File outFile = null;
	    	if( mFrameObject!=0 )
        		bmp = KpImage.applyFrame(mFrameObject, inFile.getPath());
        	else if( mEffectIndex!=0 )
        		bmp = KpImage.effect2(inFile.getPath(), mEffectIndex);
        	else
        		outFile = inFile;
        	
        	// Names combine the button index and the frame number, so button 3 frame 2 writes
        	// eff3_2.jpg; running the same button again overwrites its earlier files.
        	if( outFile==null )
        		outFile = new File("/sdcard/keniupai/cache/", String.format("eff%d_%d.jpg", mBtnIndex, idxFrame));
        	
        	if( bmp!=null )
        	{
        		ImageUtils.saveBitmap(bmp, outFile, Bitmap.CompressFormat.JPEG, 100);
        		// The bitmap is recycled as soon as it is saved, which frees its pixel memory
        		// before the next frame is decoded.
        		bmp.recycle();
        	}
        	
        	return outFile;
	    }
    }
    
    /**
     * Expects the extras mode and location, plus either an imagelist key in GIF mode or a path
     * otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect);
        this.enableCommOptionMenu(false);
        
        mTitleLeftBtn = (Button) this.findViewById(R.id.effect_btn_left);
        mTitleRightBtn = (Button) this.findViewById(R.id.effect_btn_right);
        mSystemAlbum = (Button) this.findViewById(R.id.effect_system_album);
        mReTakeGif = (Button)findViewById(R.id.retake_gif);
        mNextBtn = (Button)findViewById(R.id.effect_btn_gif_next);

        mTitleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mSystemAlbum.setOnClickListener(this);
        mReTakeGif.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        
        {
        	mGifView = (GifView)findViewById(R.id.image_view);
            DisplayMetrics dm = Utils.getDisplayMetrics(this);
            // A 450-unit square is scaled by density/1.5: density 3.0 gives 900 by 900 pixels, and
            // density 1.5 gives 450 by 450.
            float biRate = dm.density/1.5f;
            int playWidth = (int)(450 * biRate);
            int playHeight = (int)(450 * biRate);
            mGifView.setPlaySize( playWidth, playHeight, true);
        	mGifView.setLongClickable(true);
    		mGifView.setOnTouchListener(this);
        }
        
        mBtns = new ImageButton[mBtnIds.length];
        for(int i=0; i<mBtnIds.length; ++i)
        {
        	mBtns[i] = (ImageButton) this.findViewById(mBtnIds[i]);
        	mBtns[i].setOnClickListener(this);
        }
        
        // Detects horizontal flings on the image, which step through the buttons; onTouch forwards
        // only touches from the image view.
        mGestureDetector = new GestureDetector( mGestureListener);
        
        mScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
        mScrollView.setSmoothScrollingEnabled(true);
        
        findViewById(R.id.effect_btn_frame).setOnClickListener(this);
        findViewById(R.id.effect_btn_selected).setOnClickListener(this);
        // The effect group is the one shown when the screen opens.
        findViewById(R.id.effect_btn_selected).setBackgroundResource(R.drawable.effect_mode_select_pressed);

        Bundle extras = getIntent().getExtras();
        mLocation = extras.getDoubleArray("location");
        mMode = extras.getInt("mode");
        if(mMode == SnapActivity.MODE_GIF)
        {
            // In GIF mode the frame list arrives as a key into VarCache, not as a value in the
            // bundle.
            String imageListKey = extras.getString("imagelist");
        	setInputPaths(null, (ImageList)VarCache.getInstance().pop(imageListKey));
        	updateUI();
        }
        else
        {
            if (mMode == SnapActivity.MODE_CAMERA_PROXY)
            	mTitleRightBtn.setText(R.string.btn_finish);
        	String path = extras.getString("path");
        	setInputPaths(path, null);
        }
    }
    
    /**
     * Replaces the input and resets all per-button state, then shows the original through
     * onEffect(0). Exactly one of path or imagelist is expected to be non-null.
     */
    private void setInputPaths(String path, ImageList imagelist)
    {
    	mOutputPaths = new String[mBtnIds.length];
    	mFileSaveds = new boolean[mBtnIds.length];
    	
    	if( path!=null )
    	{
    		mInputPath = path;
    		
	       	File outFile = new File("/sdcard/keniupai/cache/eff_org.tmp");
	       	// The temp file is deleted first so that the exists() check below only reflects this
	       	// save.
	       	outFile.delete();
	        Bitmap bmp = loadImage(path); 
	        if( bmp!=null )
	        	ImageUtils.saveBitmap(bmp, outFile, Bitmap.CompressFormat.JPEG, 100);
	       
	        // If decoding or saving failed, the untouched source file becomes the single input.
	        if( !outFile.exists() )
	        	outFile = new File(path);
	        
	        mInputList = new ImageList();
	        // A single image goes in as a one-entry list with speed 0.
	        mInputList.add(outFile, 0);
    	}
    	else
    	{
    		mInputList = imagelist;
    	}
    	
    	onEffect(0);
    }
    
    /**
     * GIF mode hides the title and album buttons and shows the retake and next buttons instead.
     */
    private void updateUI()
    {
    	mTitleLeftBtn.setVisibility(View.GONE);
    	mSystemAlbum.setVisibility(View.GONE);
    	mTitleRightBtn.setVisibility(View.GONE);
    	mReTakeGif.setVisibility(View.VISIBLE);
    	mNextBtn.setVisibility(View.VISIBLE);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		if( v.getId()==R.id.image_view )
			return mGestureDetector.onTouchEvent(event);
		
		return false;
	}
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }
     
    @Override
    protected void onPause() 
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Adds the current output to the gallery at most once per button, and only after confirming
     * that external storage is mounted. GIF mode returns without doing anything.
     */
    private void onStore() 
    {
    	if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
    	{
    		Toast.makeText(this, getString(R.string.SD_not_exist), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if( mMode==SnapActivity.MODE_GIF )
    		return;
    	
    	// Index 0 (the original) and outputs already saved both fall through to the already-saved
    	// message.
    	if( mBtnIndex!=0 && !mFileSaveds[mBtnIndex] )
    	{
    		File file = new File(mOutputPaths[mBtnIndex]);  
    		if( DcimUtils.addImage(this, file, null)!=null )
    		{
    			mFileSaveds[mBtnIndex] = true;
    			Toast.makeText(this, R.string.msg_save_file_successed, Toast.LENGTH_SHORT).show();
    		}
    		else
    		{
    			Toast.makeText(this, R.string.msg_save_file_failed, Toast.LENGTH_SHORT).show();
    		}
    	}
    	else
    	{
    		Toast.makeText(this, R.string.msg_already_saved_file, Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Normal mode opens the share screen, proxy mode returns a path to the caller, and GIF mode
     * renders every frame.
     */
    private void onFinish()
    {
    	if (mMode == SnapActivity.MODE_CAMERA_NORMAL) 
    	{
    		String path;
			// Normal mode shares the first entry of mInputList, which may be the re-encoded temp
			// copy, while proxy mode below returns mInputPath, the path as received.
			if (mBtnIndex == 0) // 原图
				path = mInputList.getPath(0);
			else
			{
				path = mOutputPaths[mBtnIndex]; 
			}
			this.doOneKeyShare(path);
		} 
    	else if (mMode == SnapActivity.MODE_CAMERA_PROXY) 
    	{
    		String path;
					
			if (mBtnIndex == 0) // 原图
				path = mInputPath;
			else
				path = mOutputPaths[mBtnIndex];

			// When the current button has no output yet, path is null and the activity stays open.
			if (path != null)
			{
				Intent i = new Intent();
				i.putExtra("path", path);
				setResult(RESULT_OK, i);
				finish();
			}
        } 
    	else if (mMode == SnapActivity.MODE_GIF)
    	{
    		execResultEffect();
        }
    }
    
    /**
     * Renders every frame of the GIF in one or two passes. When a stacked choice exists, the first
     * pass applies mPrevBtnIndex and mResultCallback then runs mBtnIndex over that output. For
     * example, effect 3 followed by frame 18 runs effect 3 and then frame 18.
     */
    private void execResultEffect()
    {
    	IxvatraPai.showProgress(this, R.string.pic_effect_wait, R.string.pic_fmt_effect_info);
    	
    	// The conditional expression is true exactly when the two indices lie in different groups.
    	if( mPrevBtnIndex>0 && 
    			(EffectActivity.isEffectBtnIndex(mPrevBtnIndex)?EffectActivity.isFrameBtnIndex(mBtnIndex):EffectActivity.isEffectBtnIndex(mBtnIndex)) )
    	{
    		View v = mBtns[mPrevBtnIndex];
            WorkThread thread = new WorkThread(this, (String)v.getTag(), mPrevBtnIndex, mInputList, mResultCallback);
            thread.start();
    	}
    	else
    	{
	    	View v = mBtns[mBtnIndex];
    		WorkThread thread = new WorkThread(this, (String)v.getTag(), mBtnIndex, mInputList, mResultCallback);
            thread.start();
    	}
    }
    
    /**
     * A preview processes only the first frame. It is stacked on the other group's cached output
     * when one exists, and otherwise built from the original first frame.
     */
    private void execPreviewEffect()
    {
    	IxvatraPai.showProgress(this, R.string.pic_effect_wait, R.string.pic_fmt_effect_info);
    	
    	ImageList inputList = null;
    	
    	if( mPrevBtnIndex>0 && mOutputPaths[mPrevBtnIndex]!=null &&
    		(EffectActivity.isEffectBtnIndex(mPrevBtnIndex)?EffectActivity.isFrameBtnIndex(mBtnIndex):EffectActivity.isEffectBtnIndex(mBtnIndex)) )
    	{
    		mUsePrevOutputPath = true;
    		inputList = new ImageList();
    		inputList.add(mOutputPaths[mPrevBtnIndex], 0);
    		// Every cached output except the base being stacked on is deleted, and the base keeps
    		// its entry in mOutputPaths.
    		cleanOutputFiles(mPrevBtnIndex);
    	}
    	
    	if( inputList==null )
    	{
    		inputList = new ImageList();
    		inputList.add(mInputList.getPath(0), 0);
    	}
    	
    	View v = mBtns[mBtnIndex];
        WorkThread thread = new WorkThread(this, (String)v.getTag(), mBtnIndex, inputList, mPreviewCallback);
        thread.start();
    }
    
    private void doSpeedSetting(ImageList imagelist)
    {
    	// The processed list is handed to SpeedSettingActivity through a VarCache key.
    	Intent i = new Intent(this, SpeedSettingActivity.class);
        Bundle extras = new Bundle();
        extras.putString("imagelist", VarCache.getInstance().push(imagelist));
        i.putExtras(extras);
        this.startActivity(i);
    }
    
    private void doOneKeyShare( String path )
    {
    	Intent i = new Intent(this, OneKeyShareActivity.class); 
		Bundle extras = new Bundle() ;
		extras.putString("path", path);
		extras.putString("owner", "EffectActivity");
		extras.putDoubleArray("location", mLocation);
		i.putExtras(extras);
		this.startActivity(i);
    }
	
	private void setScrollViewPosition()
	{
		// Keeps the selected button near the left edge at 65 pixels per step: index 5 scrolls to
		// 195, and indices 0 to 2 scroll to the start.
		if( mBtnIndex>2 )
		{
			mScrollView.smoothScrollTo( ((mBtnIndex-2)*65),0);
		}
		else
			mScrollView.smoothScrollTo(0,0);
		
	}
	
	/**
	 * When the selection changes group, the old selection becomes mPrevBtnIndex, so the new result
	 * stacks on it. The old button's stacked output and the target's cached output are both
	 * dropped, because each was built on a different base. Within a group mPrevBtnIndex stays
	 * unchanged, so the new choice replaces the old one on the same base.
	 */
	private void onEffect(int index)
	{
		// True when the current and the new index lie in different groups.
		if( isEffectBtnIndex(mBtnIndex)?isFrameBtnIndex(index):isEffectBtnIndex(index) )
		{
			if( mUsePrevOutputPath && mOutputPaths[mBtnIndex]!=null )
			{
				new File(mOutputPaths[mBtnIndex]).delete();
				mOutputPaths[mBtnIndex] = null;
			}
			
			mUsePrevOutputPath = false;
			
			mPrevBtnIndex = mBtnIndex;
			
			if( mOutputPaths[index]!=null )
			{
				new File(mOutputPaths[index]).delete();
				mOutputPaths[index] = null;
			}
		}
		
		mBtnIndex = index;
		
		if( !mIsEffectBtnPressed )
		{
			setScrollViewPosition();
		}
		
		mIsEffectBtnPressed = false;
        // Only one button is highlighted at a time: the previous one is cleared before the new one
        // is marked.
        if (mPreviousBtn != null) 
        {
            mPreviousBtn.setBackgroundResource(0);
            mPreviousBtn.setBackgroundColor(Color.TRANSPARENT);
        }
        ImageButton curBtn = mBtns[mBtnIndex];
        curBtn.setBackgroundResource(R.drawable.effect_btn_pressed_bg);
        curBtn.setFocusable(true);
        mPreviousBtn = mBtns[mBtnIndex];

        // Playback stops before the source changes, whether the next step is a replay or a new
        // computation.
        mGifView.stop();
        if (mBtnIndex == 0) 
        {
        	// -1 matches no index, so every cached output is deleted when returning to the
        	// original, and nothing is left to stack on.
        	cleanOutputFiles(-1);
        	mPrevBtnIndex = 0;
        	mGifView.setPlayFile(mInputList.getPath(0), false);
			mGifView.play();
		} 
        else 
        {
			// A cached output is replayed at once; otherwise a preview is computed and played by
			// mPreviewCallback.
			if( mOutputPaths[mBtnIndex] !=null )
			{
				mGifView.setPlayFile(mOutputPaths[mBtnIndex], false);
				mGifView.play();
	        }
			else
			{
				execPreviewEffect();
			}
		}
	}
	
	/**
	 * Hides the progress dialog and stores the first output path under whatever mBtnIndex is at
	 * the moment the callback runs, then plays the full list.
	 */
	private KpCallback mPreviewCallback = new KpCallback(mHandler)
	{
		@Override
		protected void call(Map<String, Object> result) 
		{
    		IxvatraPai.hideProgress();
    		ImageList imagelist = (ImageList) result.get("imagelist");
       		if( imagelist!=null )
       		{
       			mOutputPaths[mBtnIndex] = imagelist.getPath(0);
       			mGifView.setPlayList(imagelist);
		        mGifView.play();
       		}
		}
	};
	
	/**
	 * If the pass that just finished was for a different button than mBtnIndex, that pass was the
	 * stacked base, so a second pass runs mBtnIndex over its output. Otherwise rendering is done
	 * and the speed setting opens.
	 */
	private KpCallback mResultCallback = new KpCallback(mHandler)
	{
		@Override
		protected void call(Map<String, Object> result) 
		{
       		ImageList imagelist = (ImageList) result.get("imagelist");
       		if( mBtnIndex!=(Integer)result.get("btnindex") )
       		{
       			View v = mBtns[mBtnIndex];
        		WorkThread thread = new WorkThread(EffectActivity.this, (String)v.getTag(), mBtnIndex, imagelist, mResultCallback);
                thread.start();
       		}
       		else
       		{
       			IxvatraPai.hideProgress();
       			doSpeedSetting(imagelist);
       		}
		}
	};

	/**
	 * Deletes and clears every cached output except keep_index.
	 */
	private void cleanOutputFiles(int keep_index)
	{
		for(int i=0; i<mOutputPaths.length; ++i)
		{
			if( keep_index!=i && mOutputPaths[i]!=null )
			{
				new File(mOutputPaths[i]).delete();
				mOutputPaths[i] = null;
			}
		}
	}
	
    /**
     * EXIF orientation is read only when the SDK version is above 4. GIF mode decodes at full
     * size, while other modes are bounded to 800 by 600, and rotation is applied after decoding.
     */
    private Bitmap loadImage(String path)
    {
		Bitmap result = null;
		int RotationAngle = 0;

		if (Build.VERSION.SDK_INT > 4)
		{
			RotationAngle = ImageUtils.getExifOrientation(path);
		}
		
		if( mMode==SnapActivity.MODE_GIF )
		{
			result = ImageUtils.loadBitmap(path, -1, -1, Bitmap.Config.ARGB_8888);
		}
		else
		{
			result = ImageUtils.loadBitmap(path, 800, 600, Bitmap.Config.ARGB_8888);
		}

		if (RotationAngle != 0)
		{
			RotateBitmap mRotate = new RotateBitmap(result, RotationAngle);
			result = mRotate.getRotateBitmap();
		}
		return result;
	}
    
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) 
		{
			boolean b = false;
			float disX = e2.getX()-e1.getX();
			// A fling must cover at least a third of IxvatraPai.mScreenWidth: on a 1080-pixel
			// screen, a rightward move of 360 pixels or more selects the previous button and a
			// leftward one selects the next.
			if( disX >= (IxvatraPai.mScreenWidth/3) )
			{
				onEffect(getPrevBtnIndex(mBtnIndex));
				b = true;
			}
			else if( -disX >= (IxvatraPai.mScreenWidth/3) )
			{
				onEffect(getNextBtnIndex(mBtnIndex));
				b = true;
			}
			return b;
		}
    };
    
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
        {
        // Opens any image-capable picker; the result comes back in onActivityResult under
        // SYSTEM_ALBUM.
        case R.id.effect_system_album:
            Intent intent = new Intent();
            intent.setType( "image/*");
            intent.setAction( Intent.ACTION_GET_CONTENT);
            startActivityForResult( intent, SYSTEM_ALBUM);
            break;
            
        case R.id.retake_gif:
        	finish();
        	break;

        case R.id.effect_btn_left:
        	onStore();
        	break;
        	
        case R.id.effect_btn_right:
        	onFinish();
        	break;
        	
        case R.id.effect_btn_gif_next:
        	onFinish();
        	break;
        	
        // Both this case and the next only switch which button strip is visible; the current
        // selection stays the same.
        case R.id.effect_btn_selected:
        	v.setBackgroundResource(R.drawable.effect_mode_select_pressed);
        	findViewById(R.id.effect_btn_frame).setBackgroundResource(R.drawable.effect_mode_btn_selecter);
        	findViewById(R.id.effect_btn_frame_layout).setVisibility(View.GONE);
        	findViewById(R.id.effect_btn_selected_layout).setVisibility(View.VISIBLE);
        	break;
        	
        case R.id.effect_btn_frame:
        	v.setBackgroundResource(R.drawable.effect_mode_select_pressed);
        	findViewById(R.id.effect_btn_selected).setBackgroundResource(R.drawable.effect_mode_btn_selecter);
        	findViewById(R.id.effect_btn_frame_layout).setVisibility(View.VISIBLE);
        	findViewById(R.id.effect_btn_selected_layout).setVisibility(View.GONE);
        	break;
        	
        default:
        	// The button's index is found by identity, so it also serves as its index into
        	// mOutputPaths.
        	for(int i = 0; i < mBtns.length; ++i)
        	{
        		if (mBtns[i] == v)
        		{
        			mIsEffectBtnPressed = true;
        			onEffect(i);
        			break;
        		}
        	}
        }
	}
	
	/**
	 * Returns the path directly for file URIs and otherwise queries the _data column of the
	 * content provider. It returns null when the uri is null, the cursor is null or the query
	 * finds no row.
	 */
	private String getPicPathFromAlbum(Uri uri) 
	{
		String filePath = null;
		if (uri != null) 
		{
			if ("file".equals(uri.getScheme())) 
			{
				filePath = uri.getPath();
			} 
			else 
			{
				ContentResolver cr = this.getContentResolver();
				Cursor cursor = cr.query(uri, new String[] { "_data" },
						 null, null, null);
				if (cursor != null) 
				{
					if (cursor.moveToFirst()) 
					{
						filePath = cursor.getString(0);
					}
					cursor.close();
				}
			}
		}
		return filePath;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == SYSTEM_ALBUM && resultCode == RESULT_OK) 
		{
			Uri uri = data.getData();
			String filePath = getPicPathFromAlbum(uri);
			
			if (filePath != null) 
			{
				// A picked image replaces the current input and resets the screen to the original.
				setInputPaths(filePath, null);
			} 
		} 
	}
}
