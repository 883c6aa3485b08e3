package com.ixvatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The camera preview's frame: the largest box of the preview's aspect ratio (width / height)
 * inside the space it is given.
 */
public class PreviewFrameLayout extends FrameLayout {

	private double mAspectRatio = 4.0 / 3.0;

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(double ratio) {
		if (mAspectRatio != ratio) {
			mAspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Too wide for the ratio: the height decides the width, else the width decides the height.
		if (width > height * mAspectRatio) {
			width = (int) (height * mAspectRatio + 0.5);
		} else {
			height = (int) (width / mAspectRatio + 0.5);
		}

		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
