/*
 * Adapts a list of FwItem entries to firmware rows, each showing a name, version, date, progress
 * bar and a download button that starts or cancels a FirmwareUpdater download. getView binds
 * either a header row or a file row into one shared layout, caching its views in a ViewHolder tag.
 * On each bind it rewires the button's listener to the OtaInfo of the item now shown. Download
 * state lives in the holder, and every change to it goes through setDownloading so that the row's
 * transient-state flag follows it. Updater callbacks post their view changes to the main thread
 * before touching any view.
 */
package com.zenlavik.fnmulticam.fwmanage;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import com.zenlavik.fnmulticam.widget.FNListView;

import app.core.FirmwareUpdater;
import app.core.OtaCallback;
import app.update.info.OtaInfo;
import app.update.info.SoftwareInfo;
import app.device.net.ViewScaler;

import java.util.ArrayList;

public class FwListAdapter extends BaseListAdapter {

	/**
	 * Cached row views plus per-row download state; while it downloads, the row view is kept out of
	 * the list's recycling (setDownloading), so the state stays with its list item.
	 */
	private class ViewHolder {
		public LinearLayout headerLayout;
		public TextView headerTitle;
		public RelativeLayout itemLayout;
		public ImageView downloadButton;
		public TextView nameView;
		public TextView versionView;
		public ProgressBar progressBar;
		public TextView dateView;

		public boolean downloading;
		public FirmwareUpdater downloader;

		public OtaInfo info;

		public int position;
	}

	private Activity activity;
	private ViewScaler scaler;
	private ArrayList<FwItem> items;
	/**
	 * When true, getView hides the download button and attaches no click listener, so file rows
	 * are display-only.
	 */
	private boolean hideDownload;

	public FwListAdapter(Activity activity, ArrayList<FwItem> items) {
		// Built once and applied only to freshly inflated row trees, never to reused ones, so each
		// row is scaled a single time.
		scaler = new ViewScaler(activity, 1080, 1920, 0);
		this.activity = activity;
		this.items = items;
	}

	public void setHideDownload(boolean hide) {
		hideDownload = hide;
	}

	public void bindListView(FNListView listView) {
	}

	@Override
	public boolean isHeader(int position) {
		FwItem item = items.get(position);
		return item.isHeader;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows report disabled, so the list neither highlights them nor dispatches clicks
		// for them.
		return !(isHeader(position) == true);
	}

	@Override
	public int getCount() {
		return this.items.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		OtaInfo fileInfo = null;
		final ViewHolder holder;
		// A row is inflated and scaled only when the list offers no view to reuse; otherwise the
		// holder cached in the tag is taken back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.activity).inflate(LayoutRes.mc_adapter_fwlistitem, null);
			scaler.scaleViewTree(convertView);
			holder.headerLayout = (LinearLayout) convertView.findViewById(IdRes.ll_title);
			holder.headerTitle = (TextView) convertView.findViewById(IdRes.txt_title);
			holder.itemLayout = (RelativeLayout) convertView.findViewById(IdRes.rl_item);
			holder.downloadButton = (ImageView) convertView.findViewById(IdRes.img_download);
			holder.nameView = (TextView) convertView.findViewById(IdRes.txt_name);
			holder.versionView = (TextView) convertView.findViewById(IdRes.txt_version);
			holder.dateView = (TextView) convertView.findViewById(IdRes.txt_date);
			TextView sizeView = (TextView) convertView.findViewById(IdRes.txt_size);
			holder.progressBar = (ProgressBar) convertView.findViewById(IdRes.pb);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind, because a reused holder may last have shown another position.
		holder.position = position;

		FwItem item = this.items.get(position);
		// Header and file rows share one layout, so each branch shows its own part and hides the
		// other, which a reused view may have left visible.
		if (item.isHeader == true) {
			holder.itemLayout.setVisibility(View.GONE);
			holder.headerTitle.setText(item.title);
			holder.headerLayout.setVisibility(View.VISIBLE);
		} else {
			fileInfo = item.fileInfo;
			holder.headerLayout.setVisibility(View.GONE);
			holder.nameView.setText(fileInfo.name);
			holder.versionView.setText(fileInfo.version);
			holder.versionView.setVisibility(View.VISIBLE);
			holder.dateView.setText(fileInfo.createdAt);
			holder.dateView.setVisibility(View.VISIBLE);
			// Only a downloading row's own view comes back to its item, so a running download
			// keeps its bar and pause button.
			holder.progressBar.setVisibility(holder.downloading ? View.VISIBLE : View.GONE);
			if (hideDownload) {
				holder.downloadButton.setVisibility(View.GONE);
			} else {
				holder.downloadButton.setImageResource(holder.downloading ? DrawableIds.mc_file_download_pause : DrawableIds.mc_file_download_start);
				final OtaInfo infoRef = fileInfo;

				// The listener captures this holder; a downloading row is not recycled, so its
				// state and progress stay with this item.
				final ViewHolder holderRef = holder;
				// A new listener replaces the previous one on each bind, so it acts on the
				// fileInfo captured for this position.
				holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap toggles the row: when idle it creates a new FirmwareUpdater and
						// starts a download; when downloading it cancels the current one.
						if (!holderRef.downloading) {
							// State and the pause icon are set before the updater is created, so
							// the row is already held out of recycling before any download work
							// begins.
							setDownloading(holderRef, true);
							holderRef.downloadButton.setImageResource(DrawableIds.mc_file_download_pause);
							// With a max of 100, onProgress values are shown against 100; for
							// example onProgress(42) fills 42 of 100, and ProgressBar clamps
							// anything above the max.
							holderRef.progressBar.setMax(100);

							holderRef.downloader = new FirmwareUpdater(activity, new OtaCallback() {
								@Override
								public void onStart() {
									// Every callback posts its view changes to the main thread,
									// because Android views may only be changed on that thread.
									AppContext.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											holderRef.progressBar.setVisibility(View.VISIBLE);
											// Repeated true calls here and in onProgress have no
											// extra effect, since setDownloading only touches
											// transient state on a real transition.
											setDownloading(holderRef, true);
										}
									});
								}

								@Override
								public void onStop() {
									AppContext.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											holderRef.progressBar.setVisibility(View.GONE);
											holderRef.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
											setDownloading(holderRef, false);
										}
									});
								}

								@Override
								public void onComplete() {
									AppContext.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											holderRef.progressBar.setVisibility(View.GONE);
											// On success the button shows the share icon while
											// downloading is false, so a later tap takes the start
											// branch again.
											holderRef.downloadButton.setImageResource(DrawableIds.mc_file_btn_share);
											setDownloading(holderRef, false);
										}
									});
								}

								@Override
								public void onError() {
									AppContext.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											holderRef.progressBar.setVisibility(View.GONE);
											holderRef.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
											setDownloading(holderRef, false);
											// Besides resetting the row like onStop, an error
											// shows a short toast.
											AppContext.showToast(StringRes.fn_dialog_ota_internet_connect_fail_title, Toast.LENGTH_SHORT);
										}
									});
								}

								@Override
								public void onProgress(long progress) {
									final long progressFinal = progress;
									AppContext.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											holderRef.progressBar.setProgress((int) progressFinal);
											setDownloading(holderRef, true);
										}
									});
								}

								@Override
								public void onFirmwareInfo(boolean isSuccess, OtaInfo info) {

								}

								@Override
								public void onSoftwareInfo(boolean isSuccess, SoftwareInfo info) {

								}
							});
							if (holderRef.downloader != null) {
								holderRef.downloader.downloadFile(infoRef.downloadUrl, infoRef.filename);
							}
						} else {
							// Cancelling resets the row at once instead of waiting for onStop,
							// which resets the same views again if it is called.
							if (holderRef.downloader != null) {
								holderRef.downloader.cancelDownload();
							}
							setDownloading(holderRef, false);
							holderRef.downloadButton.setImageResource(DrawableIds.mc_file_download_start);
							holderRef.progressBar.setVisibility(View.GONE);
						}
					}
				});
				holder.downloadButton.setVisibility(View.VISIBLE);
			}

			if (item.selected == true) {
				holder.itemLayout.setBackgroundResource(ColorIds.mc_mc_file_list_item_bg_selected);
			} else {
				holder.itemLayout.setBackgroundResource(ColorIds.mc_file_list_item_bg);
			}
			holder.itemLayout.setVisibility(View.VISIBLE);
		}
		// Header rows leave info null, because fileInfo is assigned only in the file-row branch.
		holder.info = fileInfo;
		return convertView;
	}

	/**
	 * A row with a running download keeps transient state, so the list keeps its view for its own
	 * item and never hands it to another one.
	 */
	private static void setDownloading(ViewHolder holder, boolean downloading) {
		// setHasTransientState keeps a count on the View, so each true must be matched by one
		// false; this guard makes the repeated true calls from onStart and onProgress count once,
		// letting a single false release the row.
		if (holder.downloading != downloading)
			holder.itemLayout.setHasTransientState(downloading);
		holder.downloading = downloading;
	}
}
