/*
 * Lets the user choose which images of an image list to keep. It takes the list out of the shared
 * cache under the "imagelist" extra and loads a thumbnail for each image. It then shows the images
 * in a grid of checkboxes whose starting states come from each image's validity flag. Checks are
 * kept in mIsChecked and copied back to the list only when the right title button is pressed. The
 * list is then pushed back into the cache and returned as the activity result.
 */
package com.ixvatra.pai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatra.image.ImageList;
import com.ixvatra.image.ImageUtils;
import com.ixvatra.utils.SkinManager;
import com.ixvatra.utils.VarCache;

import java.util.ArrayList;

public class GifPictureSelectedActivity extends BaseActivity implements View.OnClickListener ,CompoundButton.OnCheckedChangeListener{

	private GridViewAdapter mAdapter;
	private GridView mGridView;
	private ImageList mImageList;
	/**
	 * Thumbnails indexed like mImageList, loaded once in onCreate so the adapter never decodes
	 * files while scrolling.
	 */
	private Bitmap[] mBitmap;
	/**
	 * Pending choice per image, indexed by grid position; the image list itself is not touched
	 * until selectPicture runs.
	 */
	private ArrayList<Boolean> mIsChecked;
	/**
	 * Running count of checked boxes, used for the title prompt and the minimum-selection rule in
	 * onCheckedChanged.
	 */
	private int mCheckedNum = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_picture_selected);
		setLeftButtonStyle(1);
		setLeftButtonText(R.string.btn_return);
		setRightButtonText(R.string.gif_picture_selected_preview);
		setTilteOnClickListener(this);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// pop removes the list from the cache, so onClick must push it again before returning it.
		mImageList = (ImageList) VarCache.getInstance().pop(b.getString("imagelist"));
		mBitmap = new Bitmap[mImageList.size()];
		mIsChecked = new ArrayList<Boolean>();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		for(int i = 0;i<mImageList.size();i++){
			// Decodes at a 90dp square, for example 135 by 135 pixels on a density of 1.5.
			mBitmap[i] = ImageUtils.loadBitmap(mImageList.get(i).file.getAbsolutePath(),(int)(90*dm.density), (int)(90*dm.density));
			boolean IsChecked = mImageList.isVaild(i)?true:false;
			mIsChecked.add(IsChecked);
			//记录下原始的选中个数
			if(IsChecked){mCheckedNum++;}
		}
		setSelectedPrompt(mCheckedNum);
		mGridView = (GridView)findViewById(R.id.gif_picture_selected_gridview);
		mAdapter = new GridViewAdapter();
		mGridView.setAdapter(mAdapter);
	}
	
	private void setSelectedPrompt(int num){
		String str = String.format(getString(R.string.gif_picture_selected_title), num);
		TextView Tv = (TextView)findViewById(R.id.gif_picture_selected_title);
		Tv.setText(str);
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cm_btn_left:
			finish();
			break;
		// Commits the checks into the list before pushing it, so the caller reads the updated
		// validity flags.
		case R.id.cm_btn_right:
			selectPicture();
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putString("imagelist", VarCache.getInstance().push(mImageList));
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
			finish();
			break;
		// Any other view is a grid cell, which has this activity as its click listener; toggling
		// its checkbox runs onCheckedChanged.
		default:
			CheckBox checkbox = (CheckBox)v.findViewById(R.id.gif_picture_selected_checkbox);
			checkbox.setChecked(!checkbox.isChecked());
			break;
		}
	}
	
	private void selectPicture(){
		for(int i = 0;i <mImageList.size(); i++){
			boolean vaild = mIsChecked.get(i);
			mImageList.setVaild(i, vaild);
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			mCheckedNum++;
		}
		// At least two stay checked: only an uncheck at two is turned back on.
		if(!isChecked && mCheckedNum == 2){
			buttonView.setChecked(true);
			TextView Tv = (TextView)findViewById(R.id.gif_picture_selected_title);
			Tv.setText(R.string.gif_picture_selected_more_picture);
			return;
		}else{
			// The checkbox tag holds its grid position, set in getView.
			mIsChecked.set((Integer)buttonView.getTag(), isChecked);
			if(!isChecked){
				mCheckedNum--;
			}
			setSelectedPrompt(mCheckedNum);
		}
	}
	
	private class GridViewAdapter extends BaseAdapter{

		public int getCount() {
			return mImageList.size();
		}

		public Object getItem(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh cell on every call instead of reusing convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = SkinManager.getLayoutInflater().inflate(R.layout.gif_picture_selected_item, null);
			view.setOnClickListener(GifPictureSelectedActivity.this);
			CheckBox checkbox = (CheckBox)view.findViewById(R.id.gif_picture_selected_checkbox);
			// The state is set before the listener is attached, so restoring it does not change
			// mCheckedNum.
			checkbox.setChecked(mIsChecked.get(position));
			checkbox.setOnCheckedChangeListener(GifPictureSelectedActivity.this);
			checkbox.setTag(position);
			view.setTag(position);
			ImageView image = (ImageView)view.findViewById(R.id.gif_picture_selected_imageview);
			image.setImageBitmap(mBitmap[position]);
			return view;
		}
		
	}
}
