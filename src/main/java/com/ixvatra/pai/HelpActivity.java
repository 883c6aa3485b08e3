/*
 * Shows a swipeable gallery of full-screen images with a row of page dots. The "flag" extra picks
 * the mode: 1, the default, loads the help layout with eleven pages, and 0 loads the first-open
 * layout with two pages. Each mode has matching image and dot id arrays. When the gallery selects
 * a page, the adapter clears the previously highlighted dot and highlights the new one. The left
 * title button closes the screen.
 */
package com.ixvatra.pai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvatra.view.XGallery;

public class HelpActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private XGallery mGallery;
	private GalleryAdapter mGalleryAdapter;
	private int mFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mFlag = intent.getIntExtra("flag", 1);
		if(mFlag == 1){
			setContentView(R.layout.activity_help);
			mGallery = (XGallery) findViewById(R.id.gallery);
		}else if(mFlag == 0){
			setContentView(R.layout.activity_first_open);
			mGallery = (XGallery) findViewById(R.id.first_open_gallery);
		}
		setTilteOnClickListener(this);
		setTitleText(R.string.activity_help);
		setLeftButtonText(R.string.btn_return);
		setLeftButtonStyle(1);
		mGallery.setOnItemSelectedListener(this);

		mGalleryAdapter = new GalleryAdapter();
		mGallery.setAdapter(mGalleryAdapter);

	}
	/**
	 * Passes no flag, so the screen opens in help mode.
	 */
	public static void doStartActivity(Context ctx) {
		Intent intent = new Intent(ctx, HelpActivity.class);
		ctx.startActivity(intent);
	}

	/**
	 * Mode arrays pair by index: each image's page dot has the same position in the matching id
	 * array.
	 */
	private static final int[] mImageIds_Mode0 = { R.drawable.dlg_first_open_bg1, R.drawable.dlg_first_open_bg2 };
	private static final int[] mPageIds_Mode0 = { R.id.first_open_page1, R.id.first_open_page2 };
	
	private static final int[] mImageIds_Mode1 = { R.drawable.help01, R.drawable.help02, R.drawable.help03,
			R.drawable.help04, R.drawable.help05, R.drawable.help06, R.drawable.help07, R.drawable.help08,
			R.drawable.help09, R.drawable.help10, R.drawable.help11 };
	private static final int[] mPageIds_Mode1 = { R.id.page1, R.id.page2, R.id.page3, R.id.page4, R.id.page5, R.id.page6,
			R.id.page7, R.id.page8, R.id.page9, R.id.page10, R.id.page11 };

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cm_btn_left:
			finish();
			break;
		}
	}

	/**
	 * Keeps the dot row in step with the gallery on every selection, whether from a swipe or from
	 * the first layout.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mGalleryAdapter.setCursorPostion(position);
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	private class GalleryAdapter extends BaseAdapter {

		/**
		 * Lazily built views, one per page, kept for the life of the adapter so each drawable is
		 * loaded only once.
		 */
		private ImageView[] mImageViews;
		/**
		 * Dot highlighted last; it starts at 0 so the first selection resets dot 0 before lighting
		 * the chosen one.
		 */
		private int mOldPosition = 0;
		private int[] mImageIds;
		private int[] mPageIds;
		/**
		 * Reads mFlag from the activity, so it must be built after onCreate has set the flag.
		 */
		public GalleryAdapter() {
			if(mFlag == 1){
				mPageIds = mPageIds_Mode1;
				mImageIds = mImageIds_Mode1;
			}else if(mFlag == 0){
				mPageIds = mPageIds_Mode0;
				mImageIds = mImageIds_Mode0;
			}
			mImageViews = new ImageView[mImageIds.length];
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			if (position < 0 || position >= mImageIds.length) {
				return null;
			}
			return mImageViews[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Ignores convertView and returns the cached view for the position, creating it on first
		 * request.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView v = mImageViews[position];
			if (v == null) {
				v = new ImageView(HelpActivity.this);
				v.setImageResource(mImageIds[position]);
				mImageViews[position] = v;
			}

			return v;
		}

		/**
		 * Resets the old dot before lighting the new one, so when both positions are equal that
		 * dot ends up highlighted.
		 */
		public void setCursorPostion(int position) {
			if(mFlag == 1){
				findViewById(mPageIds[mOldPosition]).setBackgroundResource(R.drawable.point_b);
				findViewById(mPageIds[position]).setBackgroundResource(R.drawable.point_a);
			}else if(mFlag == 0){
				findViewById(mPageIds[mOldPosition]).setBackgroundResource(R.drawable.first_point_b);
				findViewById(mPageIds[position]).setBackgroundResource(R.drawable.first_point_a);
			}
			mOldPosition = position;
		}
	}
}
