/*
 * Lists StreamTypeItem entries as rows of an icon and a title, one row per entry in the given
 * list. getView inflates and scales a row only when no view is offered for reuse, keeping its two
 * views in a ViewHolder tag. It then picks the selected icon and text color for entries marked
 * loggedIn, and the plain ones for all others.
 */
package com.zenlavik.fnmulticam.livestream.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;

import app.device.net.ViewScaler;

import java.util.ArrayList;

public class LiveStreamLaunchAdapter extends BaseAdapter {

	private class ViewHolder {
		public ImageView icon;
		public TextView title;
	}

	private Activity activity;
	private ViewScaler scaler;
	private ArrayList<StreamTypeItem> items;

	public LiveStreamLaunchAdapter(Activity activity, ArrayList<StreamTypeItem> aStreamTypes) {
		// The list is kept by reference, so changes the caller makes to it show once the adapter
		// is notified.
		items = aStreamTypes;
		this.activity = activity;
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
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		ViewHolder holder;
		View convertView = aConvertView;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_live_stream_launch_item, null);
			scaler.scaleViewTree(convertView);
			holder.icon = (ImageView) convertView.findViewById(IdRes.img_logo);
			holder.title = (TextView) convertView.findViewById(IdRes.txt_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		StreamTypeItem item = items.get(aPosition);
		// Icon and text color both follow loggedIn: a logged-in entry shows selectedIconRes with
		// selectedTextColorRes, and any other shows iconRes with textColorRes.
		holder.icon.setImageResource(item.loggedIn ? item.selectedIconRes : item.iconRes);
		holder.title.setText(item.title);
		holder.title.setTextColor(item.loggedIn ? activity.getResources().getColor(item.selectedTextColorRes) : activity.getResources().getColor(item.textColorRes));

		return convertView;
	}

}
