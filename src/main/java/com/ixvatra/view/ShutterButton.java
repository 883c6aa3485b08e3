package com.ixvatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The shutter: pressing it reports focus(true), a click reports the click and releasing it
 * reports focus(false). A tap's click runs before its release, so focus starts before the snap.
 */
public class ShutterButton extends Button {

	public interface OnShutterButtonListener {
		void onShutterButtonFocus(ShutterButton b, boolean pressed);

		void onShutterButtonClick(ShutterButton b);
	}

	private OnShutterButtonListener mListener;
	private boolean mOldPressed = false;

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnShutterButtonListener(OnShutterButtonListener listener) {
		mListener = listener;
	}

	// The drawable state changes on every press and release, and also for other states, so only
	// a change of isPressed() is reported.
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		boolean pressed = isPressed();
		if (pressed != mOldPressed) {
			mOldPressed = pressed;
			if (mListener != null) {
				mListener.onShutterButtonFocus(this, pressed);
			}
		}
	}

	@Override
	public boolean performClick() {
		boolean result = super.performClick();
		if (mListener != null) {
			mListener.onShutterButtonClick(this);
		}
		return result;
	}
}
