/*
 * Base class for the pages that FragmentNavigator stacks and broadcasts to. Each on-hook is empty,
 * so a page overrides only the events it needs, and the helpers forward to FragmentNavigator and
 * AppContext.
 */
package com.zenlavik.fnmulticam.fragment;

import androidx.fragment.app.Fragment;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import app.transfer.TransferStatus;

import java.util.ArrayList;

public class PageFragment extends Fragment {

	/**
	 * FragmentNavigator calls these hooks on the UI thread, and only while the page is added.
	 */
	public void onClipsChanged(ArrayList<CameraDevice> clips) { /* override me */ }

	public void onListsChanged(ArrayList<FileInfo> sources, ArrayList<FileInfo> clips) { /* override me */ }

	public void onSelectionChanged(boolean isEditing, ArrayList<FileInfo> selections) { /* override me */ }

	public void onSettingsChanged(SettingItem... effects) { /* override me */ }

	public void onItemEvent(CameraDevice.CameraMode mode, String option) { /* override me */ }

	public void onMediaChanged(FileInfo file) { /* override me */ }

	public void onBroadcast(int action, Object data) { /* override me */ }

	public void onMediaRemoved(FileInfo file) { /* override me */ }

	public void onProgressChanged(FileInfo mediaFile, long offset, long total, TransferStatus status) { /* override me */ }

	/**
	 * Returns the bar passed to FragmentNavigator.init(), or null before that call.
	 */
	public FNActionBar getActionBar() {
		return FragmentNavigator.getActionBar();
	}

	/**
	 * Goes through AppContext rather than through the activity that FragmentNavigator posts with.
	 */
	public void runOnUi(Runnable runnable) {
		AppContext.post(runnable);
	}

	public void postDelayedToUi(Runnable runnable, long delayMillis) {
		AppContext.runDelayed(runnable, delayMillis);
	}

	/**
	 * Pops the top page off the navigation stack.
	 */
	public void goBack() {
		FragmentNavigator.pop();
	}
}
