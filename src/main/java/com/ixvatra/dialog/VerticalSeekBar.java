package com.ixvatra.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: drawn turned by -90 degrees, 0 at the bottom and max at the top.
 * Touches set the progress from their height and go to its own listener.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;
	// The size set by setWidthAndHeight; 0 leaves the size to the layout.
	private int mWidth = 0;
	private int mHeight = 0;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	public void setWidthAndHeight(int width, int height) {
		mWidth = width;
		mHeight = height;
		requestLayout();
	}

	// Measured and laid out as a horizontal bar of the swapped size.
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mWidth > 0 && mHeight > 0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
		}
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	// SeekBar places the thumb along getWidth(); laying it out again with the swapped size puts
	// it along the height.
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			setProgressFromTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromTouch(event);
			if (mListener != null) {
				mListener.onProgressChanged(this, getProgress(), true);
			}
			break;
		case MotionEvent.ACTION_UP:
			setProgressFromTouch(event);
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	// The bottom edge gives 0 and the top edge max; setProgress keeps it within 0..max.
	private void setProgressFromTouch(MotionEvent event) {
		int height = getHeight();
		setProgress(Math.round(getMax() * (height - event.getY()) / height));
	}
}
