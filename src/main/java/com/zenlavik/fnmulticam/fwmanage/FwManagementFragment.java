/*
 * Shows firmware entries fetched through FirmwareUpdater in a two-page pager, with two tab icons
 * that switch pages. onCreate builds the two Section lists and the SectionPagerAdapter,
 * onCreateView binds that adapter to a freshly inflated pager, and onResume attaches the page
 * listener and restores the saved tab. Selecting a page, whether by swipe, tab tap or onResume,
 * calls loadFwList, which clears fwItems and starts a fetch. Each onFirmwareInfo callback appends
 * one entry and posts a rebuild of both pages' lists. Back first leaves selection mode, then
 * returns to the folder launcher when the fragment was opened through launch.
 */
package com.zenlavik.fnmulticam.fwmanage;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.filelist.FolderLaunchFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import app.core.FirmwareUpdater;
import app.core.OtaCallback;
import app.update.info.OtaInfo;
import app.update.info.SoftwareInfo;
import app.device.net.Logger;
import app.device.net.ViewScaler;
import app.transfer.TransferStatus;

import java.util.ArrayList;

public class FwManagementFragment extends PageFragment {
	/**
	 * Static, so it is shared by every instance, and a newly created fragment reopens on the last
	 * page selected.
	 */
	static private int currentTab;

	public static void launch(Context context, boolean isReplace) {
		FwManagementFragment fragment = new FwManagementFragment();
		// Marks this instance as opened through launch, which changes where goBack leads.
		fragment.fromExternal = true;
		FragmentNavigator.replace(fragment, isReplace);
	}

	private boolean fromExternal;

	private LinearLayout tabBar;
	private ImageView allTab;
	private ImageView downloadedTab;
	private FNViewPager pager;

	private SectionPagerAdapter pagerAdapter;
	private ArrayList<Section> pages;

	private boolean selectionMode; // selection mode

	private ViewScaler scaler;

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// The two tab ids map to pages 0 and 1; any other id is ignored.
			if (id == IdRes.img_all) {
				pager.setCurrentItem(0);
			} else if (id != IdRes.img_downloaded) {
				return;
			} else {
				pager.setCurrentItem(1);
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Stored so that onResume can restore this page later.
			FwManagementFragment.currentTab = position;
			if (position == 0) {
				allTab.setSelected(true);
				downloadedTab.setSelected(false);
			} else if (position == 1) {
				allTab.setSelected(false);
				downloadedTab.setSelected(true);
			}
			// Every page change refetches the firmware list, so both pages are rebuilt from the
			// new result.
			loadFwList();
		}

		@Override
		public void onPageScrolled(int position, float fraction, int offset) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private SectionPagerAdapter.ItemClickListener itemClickListener = new SectionPagerAdapter.ItemClickListener() {
		public void onItemClick(Section section, int position, OtaInfo item) {
			Logger.info("FWFragment", "position: " + position + ", onPopupItemClick: " + item);
		}
	};

	private SectionPagerAdapter.ItemLongClickListener itemLongClickListener = new SectionPagerAdapter.ItemLongClickListener() {
		public boolean onItemLongClick(Section section, int position, OtaInfo item) {
			Logger.info("FWFragment", "position: " + position + ", onItemLongClick: " + item);
			return true;
		}
	};

	// OTA
	private ArrayList<OtaInfo> fwItems;

	/**
	 * Only onFirmwareInfo does any work; each call delivers one OtaInfo from the fetch started in
	 * loadFwList.
	 */
	final OtaCallback fwListener = new OtaCallback() {
		@Override
		public void onStart() {

		}

		@Override
		public void onStop() {

		}

		@Override
		public void onComplete() {

		}

		@Override
		public void onError() {

		}

		@Override
		public void onProgress(long progress) {

		}

		@Override
		public void onFirmwareInfo(boolean isYes, final OtaInfo info) {
			// A null entry is dropped and triggers no rebuild.
			if (info == null) {
				return;
			}
			Logger.debug("FWFragment", "onNewFwInfo: name = " + info.name + ", url = " + info.downloadUrl);
			if (info != null) {
				// Entries are appended to the list that loadFwList clears before each fetch.
				fwItems.add(info);
				// The rebuild is posted to the main thread because showFwItems changes the pager
				// adapter and dismisses the progress dialog.
				AppContext.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						showFwItems(fwItems);
					}
				});
			}
		}

		@Override
		public void onSoftwareInfo(boolean isYes, SoftwareInfo info) {

		}
	};

	public FwManagementFragment() {
		new View.OnClickListener() {
			public void onClick(View v) {
				AppContext.showToast(StringRes.fn_msg_no_files, 0);
			}
		};
	}

	/**
	 * Entering selection mode hides the tab bar and action items and shows the selected count;
	 * leaving it restores the tab bar, clears the popup listener and shows the pager.
	 */
	private void setSelectionMode(boolean mode, int position, boolean longClick) {
		selectionMode = mode;
		pagerAdapter.setSelectionMode(mode, position, longClick);
		if (mode) {
			tabBar.setVisibility(View.GONE);
			updateSelectionTitle();
			getActionBar().hideAllItems();
			return;
		}
		tabBar.setVisibility(View.VISIBLE);
		getActionBar().setPopupListener((FNActionBar.ActionBarListener) null, false);
		showPager();
	}

	private void showFwItems(ArrayList<OtaInfo> items) {
		// The caller passes fwItems itself, so this assignment keeps the same list.
		fwItems = items;
		// Each page gets its own FwItem wrapper for every OtaInfo, so selection flags are kept per
		// page; for example three received entries give three rows on each page.
		ArrayList<FwItem> allItems = pages.get(0).items;
		ArrayList<FwItem> downloadItems = pages.get(1).items;
		allItems.clear();
		downloadItems.clear();
		for (OtaInfo info : items) {
			allItems.add(new FwItem(info));
			downloadItems.add(new FwItem(info));
		}
		// Runs after every received entry, so the adapter is notified and the progress dialog
		// dismissed once per entry.
		pagerAdapter.notifyDataSetChanged();
		ProgressDialogHelper.dismiss();
	}

	private void loadFwList() {
		// Cleared before the fetch, so the new results do not pile onto entries from the previous
		// load.
		fwItems.clear();
		FirmwareUpdater updater = new FirmwareUpdater(getActivity(), fwListener);
		updater.fetchFirmwareUpdate("1");
	}

	private void showPager() {
		pager.setVisibility(View.VISIBLE);
		tabBar.setVisibility(View.VISIBLE);
	}

	private void updateSelectionTitle() {
		ArrayList selectedFiles = pagerAdapter.getSelectedItems();
		// The title joins the selected text, the count and the files text with spaces; for example
		// two selected items give the selected text, then 2, then the files text.
		getActionBar().setTitleAndMsg(getString(StringRes.fn_msg_selected) + " " + selectedFiles.size() + " " + getString(StringRes.fn_msg_files), null);
		getActionBar().setPopupListener((FNActionBar.ActionBarListener) null, false);
	}

	@Override
	public void onClipsChanged(ArrayList<CameraDevice> arrayList) {
	}

	@Override
	public void onProgressChanged(FileInfo clip, long position, long duration, TransferStatus status) {

	}

	@Override
	public void onMediaRemoved(FileInfo clip) {

	}

	@Override
	public void onListsChanged(ArrayList<FileInfo> files, ArrayList<FileInfo> removedFiles) {

	}

	@Override
	public void onSelectionChanged(boolean isSelectionMode, ArrayList<FileInfo> files) {

	}

	@Override
	public void goBack() {
		// Back leaves selection mode first; the fragment navigates away only when it is not in
		// that mode.
		if (selectionMode) {
			setSelectionMode(false, -1, false);
		} else {
			// An instance opened through launch goes to the folder launcher instead of the
			// previous page.
			if (fromExternal) {
				FolderLaunchFragment.open(getContext(), true, true);
			} else {
				super.goBack();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scaler = new ViewScaler(getActivity(), 1080, 1920, 0);
		pages = new ArrayList<Section>();
		pages.add(new Section(new ArrayList<FwItem>()));
		pages.add(new Section(new ArrayList<FwItem>()));
		// The adapter is made here rather than in onCreateView, so it and its Section lists
		// outlive view recreation and are rebound to each new pager.
		pagerAdapter = new SectionPagerAdapter(getActivity(), pages);
		pagerAdapter.setItemClickListener(itemClickListener);
		pagerAdapter.setItemLongClickListener(itemLongClickListener);

		fwItems = new ArrayList<OtaInfo>();

		selectionMode = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Forces portrait and resets the shared action bar to a visible bar with no items, no
		// popup listener and no left icon.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setCoverMode(false);
		getActionBar().hideAllItems();
		getActionBar().setPopupListener((FNActionBar.ActionBarListener) null, false);
		getActionBar().setLeftIcon(0, null);
		getActionBar().show();
		View layout = inflater.inflate(LayoutRes.mc_fragment_fw_management, null);
		scaler.scaleViewTree(layout);

		tabBar = layout.findViewById(IdRes.ll_tab);
		pager = layout.findViewById(IdRes.vp);
		allTab = layout.findViewById(IdRes.img_all);
		downloadedTab = layout.findViewById(IdRes.img_downloaded);
		allTab.setOnClickListener(tabClickListener);
		downloadedTab.setOnClickListener(tabClickListener);

		// The adapter is given the new pager before it is set on it.
		pagerAdapter.setViewPager(pager);
		pager.setAdapter(pagerAdapter);
		showPager();
		return layout;
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter lets the one kept from onCreate be attached to the next pager that
		// onCreateView inflates.
		pager.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is attached before the tab is restored, so the restore below reaches
		// onPageSelected.
		pager.setOnPageChangeListener(pageChangeListener);
		int currentItem = pager.getCurrentItem();
        int i = currentTab;
        // ViewPager fires onPageSelected only when the item changes, so an unchanged page calls it
        // directly; either way the tab icons update and loadFwList runs. For example, currentTab 1
        // with the pager on 0 goes through setCurrentItem(1, false).
        if (currentItem != i) {
            pager.setCurrentItem(i, false);
        } else {
        	pageChangeListener.onPageSelected(i);
        }
	}
}
