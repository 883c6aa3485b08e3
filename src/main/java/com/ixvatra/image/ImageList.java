/*
 * Holds an ordered list of images, each a file with an integer speed and a vaild flag. The index
 * getters return null, 0 or false for out-of-range positions instead of throwing, while remove()
 * passes the index straight to ArrayList. clone() copies each item so the copy's speeds and flags
 * can change on their own, though the File objects are shared.
 */
package com.ixvatra.image;

import java.io.File;
import java.util.ArrayList;

public class ImageList {
	
	public static class ImageItem {
		public File file;
		public int speed;
		public boolean vaild;
		
		public ImageItem(File _file, int _speed) {
			file = _file;
			speed = _speed;
			vaild = true;
		}
		
		public ImageItem(ImageItem src) {
			file = src.file;
			speed = src.speed;
			vaild = src.vaild;
		}
	}
	
	private ArrayList<ImageItem> mData;
	
	public ImageList() {
		mData = new ArrayList<ImageItem>();
	}

	/**
	 * Each item goes through the copy constructor. Changing speed or vaild on the clone therefore
	 * leaves this list untouched.
	 */
	public ImageList clone() {
		ImageList r = new ImageList();
		for (ImageItem i : mData) {
			r.add(new ImageItem(i));
		}
		return r;
	}

	public void add(String filepath, int speed) {
		add(new ImageItem(new File(filepath), speed));
	}

	public void add(File file, int speed) {
		add(new ImageItem(file, speed));
	}
	
	public void add(ImageItem item) {
		mData.add(item);
	}
	
	public ImageItem remove(int location) {
		return mData.remove(location);
	}
	
	public void clear() {
		mData.clear();
	}
	
	public ImageItem get(int location) {
		if (location >= 0 && location < mData.size()) {
			return mData.get(location);
		}
		
		return null;
	}
	
	public File getFile(int location) {
		if (location >= 0 && location < mData.size()) {
			return mData.get(location).file;
		}
		
		return null;
	}
	
	public String getPath(int location) {
		File file = getFile(location);
		
		return file != null ? file.getPath() : null;
	}
	
	public int getSpeed(int location) {
		if (location >= 0 && location < mData.size()) {
			return mData.get(location).speed;
		}
		
		return 0;
	}
	
	public boolean isVaild(int location) {
		ImageItem i = get(location);
		
		return i != null ? i.vaild : false;
	}

	public void setVaild(int location, boolean vaild) {
		ImageItem i = get(location);
		if (i != null) {
			i.vaild = vaild;
		}
	}
	
	public int size() {
		return mData.size();
	}
	
	/**
	 * Sets every item, vaild or not.
	 */
	public void setSpeed(int speed) {
		for (int i = 0; i < mData.size(); ++i) {
			ImageItem item = mData.get(i);
			item.speed = speed;
		}
	}

	/**
	 * Averages only the vaild items with integer division. For example, speeds 100 and 205 plus an
	 * invalid 50 give 305 / 2 = 152. With an empty list or no vaild item, the result is 0.
	 */
	public int getSpeed() {
		if (mData.size() > 0) {
			int speed = 0;
			int count = 0;
			for (int i = 0; i < mData.size(); ++i) {
				ImageItem item = mData.get(i);
				if (item.vaild) {
					speed += mData.get(i).speed;
					++count;
				}
			}
			if (count != 0) {
				return speed / count;
			}
		}
		
		return 0;
	}
}
