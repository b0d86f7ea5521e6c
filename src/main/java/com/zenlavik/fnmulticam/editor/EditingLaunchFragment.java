/*
 * Offers video or photo editing and sends the choice to a folder browser, or skips the choice when
 * opened with clips. Both static openers set every field on a fresh instance before
 * FragmentNavigator.replace, so the source fields carry through to FolderFragment.newInstance or
 * EditingFragment.openEditor. Before either hand-off the shared static item lists in
 * EditingFragment are emptied, so each editor session starts with no leftover items. The static
 * resumeRequested flag lets other code make the next created view go straight back.
 */
package com.zenlavik.fnmulticam.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.github.mjdev.libaums.fs.UsbFile;
import app.device.net.ViewScaler;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.editing.adapter.LaunchItem;
import com.zenlavik.fnmulticam.editing.adapter.LaunchItemAdapter;
import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.clip.Clip;

import java.util.ArrayList;

/**
 * Display a list of editing types for choosing one editor to open.
 * Next screen: FolderFragment or EditingFragment
 */
public class EditingLaunchFragment extends PageFragment {
	// When set, the fragment goes back as soon as its view is created
    public static boolean resumeRequested;
	private EditingFragment.EditingStatus status;

    private UsbFile project;
	private Context context;
	private FolderFragment.SourceType sourceType;
	private CameraDevice session;
	private String sourceId;
	private EditingType editingType;
    /**
     * Null unless the fragment was opened through openFromImages, and only read when fromImages is
     * true.
     */
    private ArrayList<Clip> images = null;
	private boolean fromImages;

	// UI
	private ListView typeList;

	// Global Layout Ratio
	private ViewScaler layoutScaler;

    // Adapter for List view
	private LaunchItemAdapter typeAdapter;
    /* ==================== Static Methods ==================== */
    /**
     * Open the launcher for the given source
     */
	public static void openFromProject(Context context, FolderFragment.SourceType sourceType, String sourceId,
                                       UsbFile project, CameraDevice session, EditingType type,
									   EditingFragment.EditingStatus status, boolean addToBackStack) {
		EditingLaunchFragment fragment = new EditingLaunchFragment();
		// In project mode images stays null and fromImages is false, so onCreateView leaves the
		// user on the type list.
		fragment.images = null;
		fragment.context = context;
		fragment.sourceType = sourceType;
		fragment.sourceId = sourceId;
		fragment.project = project;
		fragment.session = session;
		fragment.editingType = type;
		fragment.status = status;
		fragment.fromImages = false;

		FragmentNavigator.replace(fragment, addToBackStack);
	}

	/**
	 * Open the launcher with the given clips, it goes straight on to the editor
	 */
	public static void openFromImages(Context context, ArrayList<Clip> items, EditingType type,
									  EditingFragment.EditingStatus status, boolean addToBackStack) {
		EditingLaunchFragment fragment = new EditingLaunchFragment();
		// In clip mode the source fields are null, and onCreateView opens the editor with these
		// clips as soon as the view exists.
		fragment.images = items;
		fragment.context = context;
		fragment.sourceType = null;
		fragment.sourceId = null;
		fragment.project = null;
		fragment.session = null;
		fragment.editingType = type;
		fragment.status = status;
		fragment.fromImages = true;

		FragmentNavigator.replace(fragment, addToBackStack);
	}

    /**
     * Clear all items of the editor.
     */
	private void clearEditingState() {
		// Empties each static item list of EditingFragment, allItems included, so the next editor
		// session shares no items with a previous one.
		EditingFragment.videoItems.clear();
		EditingFragment.photoItems.clear();
		EditingFragment.textItems.clear();
		EditingFragment.imageItems.clear();
		EditingFragment.drawLineItems.clear();
		EditingFragment.audioItems.clear();
		EditingFragment.allItems.clear();
	}

	/**
	 * Item Click
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clearing runs before every pick. Position 0 chooses video editing in preview status
			// and position 1 photo editing in photo editing status, while any other position keeps
			// the type and status given by the opener.
			clearEditingState();
			// "Video Editing"
			if (position == 0) {
				editingType = EditingType.VIDEO_EDITING;
				status = EditingFragment.EditingStatus.STATUS_PREVIEW;
			} else if (position == 1) {
				// "Photo Editing"
				editingType = EditingType.PHOTO_EDITING;
				status = EditingFragment.EditingStatus.STATUS_PHOTO_EDITING;
			}
			// Passes the source given to openFromProject on to the folder browser, with
			// addToBackStack false.
			FolderFragment.newInstance(context, sourceType, sourceId, project, session, editingType, status, false);
		}
	};

	/**
	 * Activity or Fragment Living Cycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutScaler = new ViewScaler(getActivity(), 1080, 1920, 0);

		/* Setup list */
		ArrayList<LaunchItem> types = new ArrayList<>();
		// Row order matters: these rows sit at positions 0 and 1, which itemClickListener maps to
		// video and photo.
		types.add(new LaunchItem(DrawableIds.mc_editing_launch_video, getString(StringRes.fn_editing_launch_video_title)));
		types.add(new LaunchItem(DrawableIds.mc_editing_launch_photo, getString(StringRes.fn_editing_launch_photo_title)));

		typeAdapter = new LaunchItemAdapter(getActivity(), types);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.mc_fragment_editing_launch, null);

		layoutScaler.scaleViewTree(view);

		// Resets the shared action bar left by the previous screen to no items, no message and no
		// popup listener, then adds a back icon and shows it.
		getActionBar().hideAllItems();
		getActionBar().setTitle(getString(StringRes.fn_editing_launch_actionbar_title));
		getActionBar().setMsg(null);
		getActionBar().setPopupListener((FNActionBar.ActionBarListener) null, false);
		getActionBar().setLeftIcon(DrawableIds.mc_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		getActionBar().show();

		/* List View */
		typeList = view.findViewById(IdRes.editing_type);
		typeList.setAdapter(typeAdapter);
		typeList.setOnItemClickListener(itemClickListener);

		/* Opened with clips: go straight to the editor */
		if (fromImages) {
			clearEditingState();
			// Called with addToBackStack false, after the list above has already been set up.
			EditingFragment.openEditor(images, editingType, status, false);
		}

        // The flag is cleared before goBack, so one request causes one return. It is checked after
        // the clip hand-off, so both can run when both are set.
        if (resumeRequested) {
            resumeRequested = false;
            goBack();
        }

		return view;
	}

	@Override
	public void onDestroy() {
		// The list is detached in onDestroy, and its adapter is only rebuilt in onCreate.
		if (typeList != null) typeList.setAdapter(null);

		super.onDestroy();
	}
}
