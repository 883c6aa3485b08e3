package com.ixvatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The page strip of the help screen and the first-open guide.
 */
@SuppressWarnings("deprecation")
public class XGallery extends Gallery {

	public XGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
