/*
 * Pairs an image resource id with a title, with no setters; LaunchItemAdapter shows each one as a
 * row.
 */
package com.zenlavik.fnmulticam.editing.adapter;

public class LaunchItem {
	private int imageResId;
	private String title;
	
	public LaunchItem(int imageResId, String title) {
		this.imageResId = imageResId;
		this.title = title;
	}
	
	public int getImageResId() {
		return imageResId;
	}
	
	public String getTitle() {
		return title;
	}
}
