/*
 * Shows a list of group functions, one inflated row per GroupFunctionItem with its label and icon
 * resource. Rows are reused through a view holder kept in each row's tag, and isItemSelectable
 * reports that no row is selectable.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.SelectableListAdapter;

import java.util.ArrayList;

public class GroupFunctionAdapter extends SelectableListAdapter
{
	private Context context;
	private ArrayList<GroupFunctionItem> items;
	private ResponsiveScaler scaler;

	/**
	 * @param context
	 *            - context
	 * @param items
	 *            - ArrayList<GroupFunctionItem>
	 * @param scaler
	 *            - ResponsiveScaler
	 * @description create adapter
	 */
	public GroupFunctionAdapter(Context context, ArrayList<GroupFunctionItem> items, ResponsiveScaler scaler)
	{
		this.context = context;
		this.items = items;
		this.scaler = scaler;
	}

	@Override
	public boolean isItemSelectable(int position)
	{
		// Returns false for every position, whatever the item.
		return false;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public GroupFunctionItem getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FunctionViewHolder holder;
		if (convertView == null)
		{
			holder = new FunctionViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_group_function_item, parent, false);
			// Scaling is applied only to newly inflated rows; reused rows have already been
			// scaled.
			scaler.scaleTree(convertView);

			// 功能名稱
			holder.nameText = (TextView)convertView.findViewById(R.id.txt_fun_name);
			// icon
			holder.iconView = (ImageView)convertView.findViewById(R.id.img_icon);
			// 附加給View
			convertView.setTag(holder);
		}
		else
		{
			// Reused rows carry their holder in the tag, so no new view lookups are needed.
			holder = (FunctionViewHolder)convertView.getTag();
		}

		GroupFunctionItem item = getItem(position);

		holder.nameText.setText(item.label);
		// iconRes is used directly as a drawable resource id.
		holder.iconView.setImageResource(item.iconRes);

		return convertView;
	}

	private class FunctionViewHolder
	{
		TextView nameText;
		ImageView iconView;
	}
}
