package com.ixvatra.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * One digit of the GIF frame counter. A new digit slides in with the in/out animations set on
 * the view. It shows 0 at first.
 */
public class CounterView extends TextSwitcher {

	public CounterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				return tv;
			}
		});
		setCurrentText("0");
	}

	public void setValue(int digit) {
		setText(String.valueOf(digit));
	}
}
