/*
 * Shows a fixed list of LaunchItem entries, one row each with the item's image resource and its
 * title. A single ViewScaler is built in the constructor and applied to each newly inflated row.
 * Recycled rows are bound again through the holder kept in their tag.
 */
package com.zenlavik.fnmulticam.editing.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.net.ViewScaler;

import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.IdRes;

import java.util.ArrayList;

public class LaunchItemAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<LaunchItem> items;
	private ViewScaler scaler;

	public LaunchItemAdapter(Activity activity, ArrayList<LaunchItem> items) {
		this.activity = activity;
		this.items = items;
		// Created once here rather than per row, so every inflated row is scaled by the same
		// instance.
		scaler = new ViewScaler(activity, 1080, 1920, 0);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LaunchViewHolder holder;
		View view = convertView;
		
		// Scaling runs only right after inflation, so a recycled row is not scaled a second time.
		if (convertView == null) {
			holder = new LaunchViewHolder();
			view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_editing_launch_item, null);
			scaler.scaleViewTree(view);
			holder.thumbnail = (ImageView)view.findViewById(IdRes.img_logo);
			holder.titleView = (TextView)view.findViewById(IdRes.txt_title);
			view.setTag(holder);
		}
		else {
			holder = (LaunchViewHolder)view.getTag();
		}
		
		LaunchItem item = items.get(position);
		
		// Image and title are set on every bind, replacing whatever the recycled row showed
		// before.
		holder.thumbnail.setImageResource(item.getImageResId());
		holder.titleView.setText(item.getTitle());
		
		return view;
	}
	
	private class LaunchViewHolder {
		public ImageView thumbnail;
		public TextView titleView; 
	}
}
