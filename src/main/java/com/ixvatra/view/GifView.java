/*
 * An ImageView that plays a sequence of frames. setPlayList or setPlayFile builds an ImageList,
 * and play decodes every frame into a Bitmap array once. It then posts a runnable on the view's
 * Handler that shows the frames in turn at the list's speed. setPlaySize must come before play to
 * affect decoding. clear recycles the bitmaps and resets the position, so a new list starts at
 * frame 0.
 */
package com.ixvatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixvatra.image.ImageList;
import com.ixvatra.image.ImageUtils;
import com.ixvatra.image.KpImage;
import com.ixvatra.utils.FileUtils;

import java.io.File;

public class GifView extends ImageView {

	private ImageList mImageList;
	private Bitmap[] mBitmaps;
	
	private Handler mHandler = new Handler();
	
	private int mIndex;
	private boolean mPlay;
	
	private int mWidth = 0, mHeight = 0;
	private boolean mFill = false;
	
	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setPlayList(ImageList imgs) {
		clear();
		mImageList = new ImageList();
		for(int i=0; i<imgs.size(); i++) {
			final ImageList.ImageItem item = imgs.get(i);
			if(item == null) continue;
			// Only items marked vaild are copied, so null or invalid frames are skipped.
			if(item.vaild) mImageList.add(item);
		}
	}
	
	public void setPlayFile(String path, boolean checkgif) {
		clear();
		// With checkgif set, only a gif path loads, and any other extension leaves the list null
		// so play shows nothing. Without checkgif, the path becomes a single still frame.
		if(checkgif) {
			String name = FileUtils.getExtName(path);
			if("gif".equalsIgnoreCase(name)) {
				mImageList = KpImage.decodeGif(path, getContext().getCacheDir().getPath());
			}
		} else {
			mImageList = new ImageList();
			mImageList.add(path, 0);
		}
	}
	
	public void setPlaySize(int width, int height, boolean fill) {
		mWidth = width;
		mHeight = height;
		mFill = fill;
	}
	
	private void preloadBitmaps() {
		// Decodes once per list, because mBitmaps stays set until recycle or clear; later
		// setPlaySize calls do not redecode.
		if(mBitmaps == null && mImageList != null) {
			mBitmaps = new Bitmap[mImageList.size()];
			for(int i=0; i<mImageList.size(); i++) {
				final File file = mImageList.getFile(i);
				Bitmap bmp = ImageUtils.loadBitmap(file.getPath(), mWidth, mHeight);
				// With fill set, a frame smaller than the target in both dimensions is scaled to
				// FixSizeRate's size. The original is recycled only if scaling returned a bitmap.
				if(bmp != null && mFill && bmp.getWidth() < mWidth && bmp.getHeight() < mHeight) {
					int[] size = ImageUtils.FixSizeRate(bmp.getWidth(), bmp.getHeight(), mWidth, mHeight);
					Bitmap bmpResize = Bitmap.createScaledBitmap(bmp, size[0], size[1], true);
					if(bmpResize != null) {
						bmp.recycle();
						bmp = bmpResize;
					}
				}
				mBitmaps[i] = bmp;
			}
		}
	}
	
	public void play() {
		mPlay = true;
		preloadBitmaps();
		// one chain of frames at a time
		mHandler.removeCallbacks(mPlayRunnable);
		mHandler.postDelayed(mPlayRunnable, 0);
	}
	
	public void stop() {
		// Only clears the flag; the next posted run sees it false and stops reposting.
		mPlay = false;
	}
	
	public void recycle() {
		setImageBitmap(null);

		if(mBitmaps != null) {
			for(final Bitmap bmp : mBitmaps) {
				if(bmp != null) bmp.recycle();
			}
			mBitmaps = null;
		}
	}
	
	public void clear() {
		recycle();
		mImageList = null;
		mIndex = 0;
		mPlay = false;
	}
	
	private Runnable mPlayRunnable = new Runnable() {
		@Override
		public void run() {
			if(mPlay && mBitmaps != null) {
				// Wraps to frame 0 after the last one, so with 3 frames the indices go 0, 1, 2, 0.
				if(mIndex == mBitmaps.length) mIndex = 0;
				setImageBitmap(mBitmaps[mIndex]);
				// a single frame is shown once, more frames keep cycling
				if(mBitmaps.length > 1) {
					mHandler.postDelayed(this, mImageList.getSpeed());
				}
				mIndex++;
			}
		}
	};
}
