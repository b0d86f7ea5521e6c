/*
 * Supplies rows for a list of video clips plus one trailing extra row, which is always counted but
 * kept hidden. Each clip row shows the clip's thumbnail and a duration worked out from its start
 * and end times, and the row at selectedPosition also shows a mask and a delete button. Taps go to
 * an OnClipActionListener: a clip row reports onItemClick, its delete button reports onItemDelete,
 * and the extra row reports onAddClick. Callers move the highlight through setSelectedPosition,
 * which redraws the list.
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

import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.alrivel.fnediting.clip.VideoClip;
import com.alrivel.fnediting.util.TimeFormatUtils;

import java.util.ArrayList;

public class ClipListAdapter extends BaseAdapter {
	private Activity activity ;
	private ArrayList<VideoClip> clips ;
	/**
	 * Starts at 0, so the first clip is highlighted until setSelectedPosition is called; a value
	 * outside the clip range highlights no row.
	 */
	private int selectedPosition = 0 ;
	/**
	 * May stay null; every click handler checks for null and then does nothing.
	 */
	private OnClipActionListener listener ;
	private ViewScaler scaler;

	public ClipListAdapter(Activity activity ,ArrayList<VideoClip> clips) {
		this.activity = activity ;
		this.clips = clips ;
	}
	
	public void setSelectedPosition(int position){
		selectedPosition = position ;
		notifyDataSetChanged() ;
	}
	
	public void setOnItemActionListener(OnClipActionListener listener){
		this.listener = listener ;
	}
	
	@Override
	public int getCount() {
		// One more than the clip count, for the trailing extra row; an empty clip list still gives
		// a count of 1.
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
		ClipViewHolder holder;
		View v ;
        // Same value as getCount(), so position+1 == size marks the extra row; with 3 clips, size
        // is 4 and position 3 is the extra row.
        int size=clips.size()+1;
        
		// Only new views are inflated, passed through a ViewScaler and have their children looked
		// up; recycled views bring back their holder from the tag.
		if (convertView == null) {
			holder = new ClipViewHolder();
			scaler = new ViewScaler(activity, 1080, 1920, 0);
			v = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_editing_filelistitem, null);
			scaler.scaleViewTree(v);
			holder.container = (RelativeLayout)v.findViewById(IdRes.file_list_adapter_ll);
			holder.contentContainer = (RelativeLayout)v.findViewById(IdRes.file_list_adapter_content_ll);
			holder.maskView = (RelativeLayout)v.findViewById(IdRes.file_list_adapter_mask);
			holder.timeText = (TextView)v.findViewById(IdRes.file_list_adapter_time);
			holder.thumbnailView = (ImageView)v.findViewById(IdRes.file_list_adapter_add);
			holder.deleteButton = (ImageView)v.findViewById(IdRes.file_list_adapter_delete);
			v.setTag(holder);
		} else {
			holder = (ClipViewHolder)convertView.getTag();
			v = convertView ;
		}

		// The extra last row is kept hidden
		if((position+1)!=size){
			// Both branches set the visibility of every view, because a recycled view may come
			// from the other kind of row.
			holder.container.setVisibility(View.VISIBLE);
			holder.contentContainer.setVisibility(View.VISIBLE);
			holder.maskView.setVisibility((selectedPosition == position)?View.VISIBLE:View.GONE);
			holder.timeText.setVisibility(View.VISIBLE);
			// Each of the end and start times is divided by 1000 with scale argument 1, then the
			// two are subtracted and formatted.
			holder.timeText.setText(TimeFormatUtils.formatTime(TimeFormatUtils.subtract(TimeFormatUtils.divideWithScale(clips.get(position).getEndTime(), 1000f, 1), TimeFormatUtils.divideWithScale(clips.get(position).getStartTime(), 1000f, 1))));
			holder.thumbnailView.setVisibility(View.VISIBLE);
			holder.thumbnailView.setImageBitmap(clips.get(position).getBitmap());
			holder.deleteButton.setVisibility((selectedPosition == position)?View.VISIBLE:View.GONE);
		}else{
			holder.container.setVisibility(View.GONE);
			holder.contentContainer.setVisibility(View.GONE);
			holder.maskView.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
			holder.thumbnailView.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.GONE);
		}

		// Listeners are attached again on every bind, because a recycled view would otherwise keep
		// the position of the row it showed before.
		holder.container.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// True only for the extra row, where position equals clips.size(); with 3 clips,
				// position 3 goes to onAddClick.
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
		
		// Reports the bound position; the button is visible only on the selected clip row.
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
	
	/**
	 * Caches the row's child views so findViewById runs once per inflated view.
	 */
	private class ClipViewHolder {
		public RelativeLayout container ;
		public RelativeLayout contentContainer ;
		public RelativeLayout maskView ;
		public TextView timeText ;
		public ImageView thumbnailView ;
		public ImageView deleteButton ;
	}

	/**
	 * Every callback receives the adapter position, which for onItemClick and onItemDelete is an
	 * index into the clip list.
	 */
	public interface OnClipActionListener {
		void onItemClick(int position);
		void onItemDelete(int position);
		void onAddClick(int position);
	}
}
