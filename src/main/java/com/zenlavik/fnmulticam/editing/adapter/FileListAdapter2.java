/*
 * Supplies rows for a list of text clips followed by one extra row that shows an add image. Clip
 * rows show the clip's bitmap. When the type given to the constructor is VIDEO_EDITING, they also
 * show a duration from the clip's start and end times, and PHOTO_EDITING hides that text. The row
 * at selectedPosition also shows a mask and a delete button. Taps go to an OnFileActionListener as
 * onItemClick or onItemDelete, or as onAddClick for the extra row, and setSelectedPosition moves
 * the highlight and redraws.
 */
package com.zenlavik.fnmulticam.editing.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.net.ViewScaler;

import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.clip.TextClip;
import com.alrivel.fnediting.util.TimeFormatUtils;

import java.util.ArrayList;

public class FileListAdapter2 extends BaseAdapter {
	private Activity activity ;
	private ArrayList<TextClip> clips ;
	/**
	 * Fixed in the constructor; on each bind it decides whether clip rows show a duration.
	 */
	private EditingType type;
	/**
	 * Defaults to the first clip; changed through setSelectedPosition, which calls
	 * notifyDataSetChanged so visible rows bind again.
	 */
	private int selectedPosition = 0 ;
	private OnFileActionListener listener ;
	private ViewScaler scaler;

	public FileListAdapter2(Activity activity ,ArrayList<TextClip> clips,EditingType type){
		this.activity =activity ;
		this.clips =clips ;
		this.type =type ;
	}
	
	public void setSelectedPosition(int position){
		selectedPosition = position ;
		notifyDataSetChanged() ;
	}
	
	public void setOnItemActionListener(OnFileActionListener listener){
		this.listener =listener ;
	}
	
	@Override
	public int getCount() {
		// Clip count plus the add row, so an empty list still yields one row.
		return clips.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return clips.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileViewHolder holder;
		View v ;
        // Same value as getCount(); with 2 clips it is 3, and position 2 is the add row.
        int size=clips.size()+1;
        
		// New views are inflated, scaled with a ViewScaler and have their children cached in a
		// holder; recycled views reuse that holder from their tag.
		if (convertView == null) {
			holder = new FileViewHolder();
			scaler = new ViewScaler(activity, 1080, 1920, 0);
			v = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_editing_filelistitem, null);
			scaler.scaleViewTree(v);
			holder.container = (RelativeLayout)v.findViewById(IdRes.file_list_adapter_ll);
			holder.contentContainer = (RelativeLayout)v.findViewById(IdRes.file_list_adapter_content_ll);
			holder.maskView = (RelativeLayout)v.findViewById(IdRes.file_list_adapter_mask);
			holder.timeText = (TextView)v.findViewById(IdRes.file_list_adapter_time);
			holder.addButton = (ImageView)v.findViewById(IdRes.file_list_adapter_add);
			holder.deleteButton = (ImageView)v.findViewById(IdRes.file_list_adapter_delete);
			v.setTag(holder);
		} else {
			holder = (FileViewHolder)convertView.getTag();
			v = convertView ;
		}

		// The extra last row acts as the "add" button
		if((position+1)!=size){
			holder.container.setVisibility(View.VISIBLE);
			holder.contentContainer.setVisibility(View.VISIBLE);
			// Mask and delete button appear only on the selected row, so a recycled view loses
			// them when it binds an unselected clip.
			holder.maskView.setVisibility((selectedPosition == position)?View.VISIBLE:View.GONE);
			if(type == EditingType.VIDEO_EDITING){
				holder.timeText.setVisibility(View.VISIBLE);
				// Both times are divided by 1000 with scale argument 1 before the difference is
				// formatted.
				holder.timeText.setText(TimeFormatUtils.formatTime(TimeFormatUtils.subtract(TimeFormatUtils.divideWithScale(clips.get(position).getEndTime(), 1000f, 1), TimeFormatUtils.divideWithScale(clips.get(position).getStartTime(), 1000f, 1))));
			}
			else if(type == EditingType.PHOTO_EDITING){
				holder.timeText.setVisibility(View.GONE);
			}
			// The same ImageView holds the clip bitmap here and the add drawable in the other
			// branch, so every bind replaces the image.
			holder.addButton.setImageBitmap(clips.get(position).getBitmap());
			holder.addButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder.deleteButton.setVisibility((selectedPosition == position)?View.VISIBLE:View.GONE);
		}else{
			// Unlike the hidden extra row in ClipListAdapter, this row stays visible and works as
			// the add button.
			holder.container.setVisibility(View.VISIBLE);
			holder.contentContainer.setVisibility(View.VISIBLE);
			holder.maskView.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
			holder.addButton.setImageResource(DrawableIds.mc_editing_add);
			holder.deleteButton.setVisibility(View.GONE);
		}

		// Attached again on each bind so the click uses this bind's position; any position past
		// the last clip index reaches onAddClick.
		holder.container.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(position > clips.size()-1){
					if(listener != null){
						listener.onAddClick(position);
					}
				}else{
					if(listener != null){
						listener.onItemClick(position);
					}
				}
			}
		});
		
		// Can only be tapped on the selected clip row, since that is the only row where the button
		// is visible.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onItemDelete(position);
				}
			}
		});
		return v;
	}
	
	private class FileViewHolder {
		public RelativeLayout container ;
		public RelativeLayout contentContainer ;
		public RelativeLayout maskView ;
		public TextView timeText ;
		public ImageView addButton ;
		public ImageView deleteButton ;
	}

	/**
	 * Receives adapter positions; for clip rows these index the clip list passed to the
	 * constructor.
	 */
	public interface OnFileActionListener {
		void onItemClick(int position);
		void onItemDelete(int position);
		void onAddClick(int position);
	}
}
