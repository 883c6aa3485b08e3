/*
 * Lets the user pick one of three GIF recording sizes from a list and stores the choice through
 * ConfigManager. Each row carries its position as a tag and sends its clicks to the activity,
 * which saves the matching size and asks the adapter to redraw. Every redraw reads the stored size
 * back to decide which row shows the selected markers.
 */
package com.ixvatra.pai;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatra.utils.ConfigManager;
import com.ixvatra.utils.SkinManager;

import java.util.LinkedList;
import java.util.List;

public class SelectGifSizeActivity extends BaseActivity implements View.OnClickListener {
	private SelectGifSizeAdapter mAdapter;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_gif_size);
		setLeftButtonText(R.string.btn_return);
		setLeftButtonStyle(1);
		setTitleText(R.string.select_size_title);
		setTilteOnClickListener(this);
		mAdapter = new SelectGifSizeAdapter();
		mListView = (ListView) findViewById(R.id.select_gif_size_listview);
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * 设置编码的大小
	 * @param order
	 */
	private void setGifSize(int order) {
		// Orders 0, 1 and 2 map to square sizes 240, 200 and 120, in the same order as the rows;
		// any other order leaves the stored size unchanged.
		switch(order) {
		case 0:
			ConfigManager.setGifRecordSize(240, 240);
			break;
		case 1:
			ConfigManager.setGifRecordSize(200, 200);
			break;
		case 2:
			ConfigManager.setGifRecordSize(120, 120);
			break;
		}
	}
	
	/**
	 *　根据size得到当前的order
	 */
	private int getGifSizeOrder(){
		int order = 0;
		int[] size = ConfigManager.getGifRecordSize();
		// Only the width is compared; a width other than 240, 200 or 120 falls through and keeps
		// order 0, so the first row is marked.
		switch(size[0]) {
		case 240:
			order = 0;
			break;
		case 200:
			order = 1;
			break;
		case 120:
			order = 2;
			break;
		}
		return order;
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cm_btn_left:
			finish();
			break;
		// Any view other than the left title button is a list row whose tag is the Integer
		// position set in getView, and the cast relies on that.
		default:
			setGifSize((Integer)v.getTag());
			// Redrawing runs getView again for the visible rows, which re-reads the stored size
			// and moves the selected marks to the new choice.
			mAdapter.notifyDataSetChanged();
			break;
		}
		
	}
	
	private class SelectGifSizeAdapter extends BaseAdapter{
		private List<String> mList = new LinkedList<String>();
		public SelectGifSizeAdapter() {
			mList.add(getString(R.string.gif_size1));
			mList.add(getString(R.string.gif_size2));
			mList.add(getString(R.string.gif_size3));
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = SkinManager.getLayoutInflater().inflate(R.layout.select_gif_size_item, null);
			TextView sizeName = (TextView) view.findViewById(R.id.select_gif_size_size);
			view.setTag(position);
			view.setOnClickListener(SelectGifSizeActivity.this);
			sizeName.setText((String)getItem(position));
			if(position == getGifSizeOrder()){
				view.findViewById(R.id.select_gif_size_ok).setBackgroundResource(R.drawable.selected);
				view.findViewById(R.id.select_gif_size_tip).setBackgroundResource(R.drawable.selected_tip);
			}else{
				view.findViewById(R.id.select_gif_size_ok).setBackgroundResource(R.drawable.unselected);
				view.findViewById(R.id.select_gif_size_tip).setBackgroundResource(R.drawable.unselected_tip);
			}
			return view;
		}
		
	}

}
