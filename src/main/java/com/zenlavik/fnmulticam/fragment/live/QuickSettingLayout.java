/*
 * A dimmed overlay with a four-column grid of quick settings for the live camera view. show()
 * rebuilds the shared items list from the given cameras and binds a fresh SettingGridAdapter to
 * it, and hide() detaches the adapter and collapses the overlay. The click listener reads the
 * tapped entry from that same list. Mode entries either switch mode at once or open a
 * SettingDialog for that mode's setting. Other entries open their own setting dialog or the full
 * settings screen. init() builds listView from the constructors, so show() and hide() can rely on
 * it.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.device.net.Logger;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.setting.SettingFragment;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MultiColumnListView;

import java.util.ArrayList;

public class QuickSettingLayout extends LinearLayout implements View.OnTouchListener {
	/**
	 * Filled by show() and read by the click listener by grid position; positions line up only
	 * because the adapter is built from this same list.
	 */
	private ArrayList<com.zenlavik.fnmulticam.fragment.live.SettingItem> items;
	private MultiColumnListView listView;

	public QuickSettingLayout(Context context) {
		super(context);
		items = new ArrayList<com.zenlavik.fnmulticam.fragment.live.SettingItem>();
		init();
	}

	public QuickSettingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		items = new ArrayList<com.zenlavik.fnmulticam.fragment.live.SettingItem>();
		init();
	}

	public QuickSettingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		items = new ArrayList<com.zenlavik.fnmulticam.fragment.live.SettingItem>();
		init();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position indexes straight into items, so items must not change while an adapter
			// built from it is bound; show() clears and refills it and then sets a new adapter.
			com.zenlavik.fnmulticam.fragment.live.SettingItem item = items.get(position);

			// Selectable entries are dispatched on their stream option, and the rest on their
			// action setting.
			if (item.selectable) {
				Logger.info("QuickSettingLayout", "onPopupItemClick: position: " + position + ", cameraMode: " + item.streamOption);
				// Video and photo switch mode at once: the panel hides first and then the mode is
				// broadcast with no item.
				if (item.streamOption == CameraMode.MODE_VIDEO) {
					hide();
					FragmentNavigator.broadcastItemEvent(CameraMode.MODE_VIDEO, null);
				} else if (item.streamOption == CameraMode.MODE_VIDEO_TIMELAPSE) {
					// Timelapse, burst and self-timer entries open a dialog for the matching key
					// in item.stream's settings, and the panel stays open. item.stream is non-null
					// here because show() only builds these entries in the single-device branch,
					// with a device.
					SettingDialog dialog = new SettingDialog((Activity) getContext(), item.stream.state.settings.get("video_timelapse"), item.stream);
					dialog.show();
				} else if (item.streamOption == CameraMode.MODE_PHOTO) {
					hide();
					FragmentNavigator.broadcastItemEvent(CameraMode.MODE_PHOTO, null);
				} else if (item.streamOption == CameraMode.MODE_PHOTO_TIMELAPSE) {
					SettingDialog dialog = new SettingDialog((Activity) getContext(), item.stream.state.settings.get("photo_timelapse"), item.stream);
					dialog.show();
				} else if (item.streamOption == CameraMode.MODE_PHOTO_CAPTURE) {
					SettingDialog dialog = new SettingDialog((Activity) getContext(), item.stream.state.settings.get("capture_mode"), item.stream);
					dialog.show();
				} else if (item.streamOption == CameraMode.MODE_PHOTO_SELFTIMER) {
					SettingDialog dialog = new SettingDialog((Activity) getContext(), item.stream.state.settings.get("photo_selftimer"), item.stream);
					dialog.show();
				}

				handleItemClick(item);
			} else {
				// Non-selectable entries are the quick-setting shortcuts and the trailing "other
				// settings" entry, whose action is null.
				SettingItem settingInfo = item.action;

				Logger.info("QuickSettingLayout", "onPopupItemClick: position: " + position + ", settingInfo: " + settingInfo);

				if (settingInfo != null) { // Show setting dialog if there is one
					SettingDialog dialog = new SettingDialog((Activity) getContext(), settingInfo, item.stream);
					dialog.show();
				} else {
					// With several cameras and none remote, this entry's stream is null, so settings
					// open with no device.
					if (item.stream == null) {
						SettingFragment.show(null, false);
					} else if (item.stream.type == CameraType.CAMERA_PHONE) {
						if (item.stream.canStartMode(true, CameraMode.MODE_PLAYBACK)) {
							SettingFragment.show(null, false);
						}
					} else if (item.stream.canOperate(true)) {
						SettingFragment.show(item.stream, false);
					}
				}
			}
		}
	};

	private void handleItemClick(com.zenlavik.fnmulticam.fragment.live.SettingItem item) {
		CameraDevice device = item.stream;
	}

	public void hide() {
		// Dropping the adapter empties the grid until the next show(); GONE also takes the overlay
		// out of layout.
		listView.setAdapter(null);
		setVisibility(View.GONE);
	}

	private void onDeviceSelected(CameraDevice device) {

	}

	/**
	 * Builds the quick-setting items for the given cameras and shows the panel.
	 */
	public void show(ArrayList<CameraDevice> devices, CameraMode currentMode) {
		// Entries from an earlier show() are discarded, so each call lists only the current
		// cameras.
		items.clear();

		// Only exactly one camera gets the detailed list. An empty list or several cameras take
		// the else branch, where an empty list leaves remoteCamera null.
		if (devices.size() == 1) {
			CameraDevice device = devices.get(0);

			items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(getContext().getString(StringRes.fn_title_mode)));

			// b counts the basic video and photo entries, and p counts the extra mode entries such
			// as timelapse, burst and self-timer. Each entry is marked selected when currentMode
			// equals its mode.
			int b = 0;
			int p = 0;
			// Display modes
			if (device.isSaving()) {
				b++;
				items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_video, getContext().getString(StringRes.fn_title_video_mode), device, CameraMode.MODE_VIDEO, currentMode == CameraMode.MODE_VIDEO));
			}
			if (device.isSaving() && device.isLive()) {
				p++;
				items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_video_timelapse, getContext().getString(StringRes.fn_title_camera_video_timelapse), device, CameraMode.MODE_VIDEO_TIMELAPSE, currentMode == CameraMode.MODE_VIDEO_TIMELAPSE));
			}
			if (device.supportsPhoto()) {
				b++;
				items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_photo, getContext().getString(StringRes.fn_title_photo_mode), device, CameraMode.MODE_PHOTO, currentMode == CameraMode.MODE_PHOTO));
			}
			if (device.supportsPhoto() && device.isBusy()) {
				p++;
				items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_photo_timelapse, getContext().getString(StringRes.fn_title_camera_photo_timelapse), device, CameraMode.MODE_PHOTO_TIMELAPSE, currentMode == CameraMode.MODE_PHOTO_TIMELAPSE));
			}
			if (device.supportsPhoto() && device.isReady()) {
				p++;
				items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_photo_burst, getContext().getString(StringRes.fn_title_burst_mode), device, CameraMode.MODE_PHOTO_CAPTURE, currentMode == CameraMode.MODE_PHOTO_CAPTURE));
			}
			if (device.supportsPhoto() && device.isPaused()) {
				p++;
				items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_photo_timer, getContext().getString(StringRes.fn_title_camera_photo_selftimer), device, CameraMode.MODE_PHOTO_SELFTIMER, currentMode == CameraMode.MODE_PHOTO_SELFTIMER));
			}

			// With fewer than two basic modes and no extras, the mode section is dropped, header
			// included. For example, a device that is saving but has no photo support gives b=1
			// and p=0, so the list starts at the quick-setting header. With both basic modes, b=2
			// keeps the section.
			if (b < 2 && p == 0) {
				items.clear();
			}

			onDeviceSelected(device);

			items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(getContext().getString(StringRes.fn_title_quick_setting)));

			// Only remote cameras get shortcuts. Each one is added only when its key exists in
			// device.state.settings and has options. The first three depend on videoMode, the next
			// two on photoMode, and stitching_mode is checked regardless of either flag.
			if (device.type == CameraType.CAMERA_REMOTE) {
				boolean videoMode = device.isPhotoMode();
				boolean photoMode = device.isRecordingAudio();

				SettingItem selectedSettingItem = null;
				// Display shortcut to resolution
				if (videoMode) {
					selectedSettingItem = device.state.settings.get("video_resolution");
					if (selectedSettingItem != null && selectedSettingItem.options != null) {
						items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_setting_video_resolution, selectedSettingItem.getTitle(getContext()), device, selectedSettingItem));
					}
				}

				// Display shortcut to Cyclic video
				if (videoMode) {
					selectedSettingItem = device.state.settings.get("video_cyclic");
					if (selectedSettingItem != null && selectedSettingItem.options != null) {
						items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_setting_video_cyclic, selectedSettingItem.getTitle(getContext()), device, selectedSettingItem));
					}
				}

				// Display shortcut to HDR
				if (videoMode) {
					selectedSettingItem = device.state.settings.get("video_hdr");
					if (selectedSettingItem != null && selectedSettingItem.options != null) {
						items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_setting_video_hdr, selectedSettingItem.getTitle(getContext()), device, selectedSettingItem));
					}
				}

				// Display shortcut to photo resolution
				if (photoMode) {
					selectedSettingItem = device.state.settings.get("photo_resolution");
					if (selectedSettingItem != null && selectedSettingItem.options != null) {
						items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_setting_photo_resolution, selectedSettingItem.getTitle(getContext()), device, selectedSettingItem));
					}
				}

				// Display shortcut to photo burst
				if (photoMode) {
					selectedSettingItem = device.state.settings.get("photo_burst");
					if (selectedSettingItem != null && selectedSettingItem.options != null) {
						items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_photo_burst, selectedSettingItem.getTitle(getContext()), device, selectedSettingItem));
					}
				}
				selectedSettingItem = device.state.settings.get("stitching_mode");
				if (selectedSettingItem != null && selectedSettingItem.options != null) {
					items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_stitch_mode, selectedSettingItem.getTitle(getContext()), device, selectedSettingItem));
				}
			}

			// The "other settings" entry has a null action, so a tap on it goes to the
			// SettingFragment branch of the listener. It is always the last entry for a single
			// device.
			items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_setting_others, getContext().getString(StringRes.fn_title_other_setting), device, null));
		} else {
			items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(getContext().getString(StringRes.fn_title_mode)));

			CameraMode mode = CameraMode.MODE_VIDEO;
			// In the multi-camera list the mode entries carry no device, so tapping them only
			// broadcasts the mode change.
			items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_video, getContext().getString(StringRes.fn_title_video_mode), null, mode, currentMode == mode));

			mode = CameraMode.MODE_PHOTO;
			items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_mode_photo, getContext().getString(StringRes.fn_title_photo_mode), null, mode, currentMode == mode));

			items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(getContext().getString(StringRes.fn_title_quick_setting)));

			// The first remote camera in list order is used. If there is none, the entry's stream
			// stays null and tapping it opens settings with no device.
			CameraDevice remoteCamera = null;
			for (CameraDevice d : devices) {
				if (d.type == CameraType.CAMERA_REMOTE) {
					remoteCamera = d;
					break;
				}
			}

			items.add(new com.zenlavik.fnmulticam.fragment.live.SettingItem(DrawableIds.mc_live_btn_setting_others, getContext().getString(StringRes.fn_title_other_setting), remoteCamera, null));
		}

		// The context must be an Activity or this cast throws ClassCastException; the same holds
		// for the dialog casts in the listener.
		listView.setAdapter(new SettingGridAdapter((Activity) getContext(), items));

		setVisibility(View.VISIBLE);
	}

	/**
	 * Setup views
	 */
	public void init() {
		setGravity(Gravity.CENTER);

		// The overlay's own touches go to onTouch, which hides the panel when the finger lifts.
		setOnTouchListener(this);

		setBackgroundResource(android.R.drawable.screen_background_dark_transparent);

		listView = new MultiColumnListView(getContext());
		// The grid is a fixed 930 px wide and fills the height minus vertical margins: 300 in
		// portrait and 100 in landscape. onConfigurationChanged applies the same rule again on
		// rotation.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(930, LinearLayout.LayoutParams.MATCH_PARENT);
		int margin = 300;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			margin = 100;
		}
		p.setMargins(0, margin, 0, margin);
		listView.setLayoutParams(p);

		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setSelector(ColorIds.transparent);
		listView.setBackgroundResource(DrawableIds.mc_live_quicksetting_bg);
		listView.setNumColumns(4);
		listView.setSideRatio(1.2f);
		listView.setOnItemClickListener(itemClickListener);
		// The grid also reports to onTouch, but onTouch returns false for it, so the grid still
		// handles its own touches and clicks.
		listView.setOnTouchListener(this);

		addView(listView);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The existing params are reused, so the 930 px width is kept and only the margins change.
		LayoutParams params = (LayoutParams) listView.getLayoutParams();
		int margin = 300;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			margin = 100;
		}
		params.setMargins(0, margin, 0, margin);
		listView.setLayoutParams(params);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every touch on the backdrop is consumed, and only ACTION_UP closes the panel.
		if (v == this) { // Handle touch event
			if (event.getAction() == MotionEvent.ACTION_UP) {
				hide();
			}
			return true;
		}

		return false;
	}
}
