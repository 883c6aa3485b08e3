package com.ixvatra.image;

import android.graphics.Bitmap;

/**
 * A bitmap and the degrees to turn it by (clockwise, negative counter-clockwise).
 */
public class RotateBitmap {

	private Bitmap mBitmap;
	private int mDegrees;

	public RotateBitmap(Bitmap bmp, int degrees) {
		mBitmap = bmp;
		mDegrees = degrees;
	}

	/**
	 * The turned picture (see ImageUtils.rotate: the source is recycled when a new one is made).
	 */
	public Bitmap getRotateBitmap() {
		return ImageUtils.rotate(mBitmap, mDegrees);
	}
}
