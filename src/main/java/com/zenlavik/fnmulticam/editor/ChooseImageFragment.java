/*
 * Shows a grid of the images bundled under the assets folder "image" and routes a pick either to
 * the editor or to a folder browser. show() stores the editing type, status and layer on a new
 * instance before handing it to FragmentNavigator, so those fields are set before any lifecycle
 * call. onCreate decodes the assets into the adapter and registers this fragment as its select
 * listener, onCreateView inflates, scales and wires the grid, and onImageSelected receives the
 * choice. The adapter outlives each view and is detached in onDestroyView.
 */
package com.zenlavik.fnmulticam.editor;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device.net.ViewScaler;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.editing.function.FNHeaderGridView;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.editing.adapter.ImageItem;
import com.zenlavik.fnmulticam.editing.adapter.ImageListAdapter;
import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.alrivel.fnediting.EditingType;
import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.ImageClip;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Using the ImageListAdapter to display a grid view for choosing one image to edit.
 * Next screen: FolderFragment or EditingFragment
 */
public class ChooseImageFragment extends PageFragment implements ImageListAdapter.ImageSelectListener {
	// Declare the layer for choose image by path.
	private int layer;

	// UI
	private FNHeaderGridView gridView;	// Grid view for displaying several choosing options
	private ImageListAdapter imageAdapter;	// Adapter for Grid view

	// Editing state
	private EditingFragment.EditingStatus status;
	private EditingType editingType;

	// Global Layout Ratio
	private ViewScaler layoutScaler;

	/**
	 * ==================== Screen Transition ====================
	 */
	public static void show(EditingType type, EditingFragment.EditingStatus status, int layer, boolean addToBackStack) {
		/* Set preview Fragment */
		ChooseImageFragment fragment = new ChooseImageFragment();
		// The fields are set directly on the instance, not through a Bundle, so an instance built
		// any other way keeps layer 0 and a null type and status.
		fragment.editingType = type;
		fragment.status = status;
		fragment.layer = layer;

		FragmentNavigator.replace(fragment, addToBackStack);
	}

	private void setupGrid(View panel) {
		gridView = (FNHeaderGridView) panel.findViewById(IdRes.header_grid_view);

		// Four columns in portrait and five in landscape, read from the configuration each time
		// the grid is set up.
		int columnNum = 4;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnNum = 5;
		}
		gridView.setNumColumns(columnNum);

		gridView.setAdapter(imageAdapter);
	}

	private void setupViews(View panel){
		setupActionBar();
		setupGrid(panel);
	}

	/**
	 * Lists every file under assets/image, decodes each into a Bitmap and pairs it with
	 * AppContext.imageAssetPrefix plus the file name as its path. An IOException from list or open
	 * stops the loop and returns the items gathered so far, which may be none.
	 */
	private ArrayList<ImageItem> loadImages() {
		ArrayList<ImageItem> items = new ArrayList<>();
		try {
			AssetManager assetManager = getResources().getAssets();
			String[] files = assetManager.list("image");
			for (String file : files) {
				InputStream input = assetManager.open("image/" + file);
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				items.add(new ImageItem(bitmap, AppContext.imageAssetPrefix + file));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * ==================== Option Menu & Action Bar ====================
	 */
	private void setupActionBar() {
		getActionBar().setTitle(getString(StringRes.fn_action_bar_image_title));
		getActionBar().setLeftIcon(DrawableIds.mc_editing_btn_actionbar_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		getActionBar().hideAllItems();
	}

	/**
	 * ==================== Implementation ====================
	 */
	@Override
	public void onImageSelected(String path, Bitmap bitmap, int position) {
		// Past the bundled images: pick from the local folder.
        if (position > loadImages().size() -1) {
            // Positions at or past the bundled count, taken from a fresh loadImages() call, open
            // the local DCIM folder browser with the same type and status; for example, with 6
            // bundled images position 6 lands here while positions 0 to 5 go to the editor.
            FolderFragment.newInstance(getContext(), FolderFragment.SourceType.TYPE_LOCAL, AppContext.dcimDir,
					null, null, editingType, status, false);
        } else {
            // A bundled image was picked.
            ArrayList<Clip> items = new ArrayList<>();
            // A one-clip list is built from the chosen asset path and the layer given to show(),
            // and the editor is opened with it on the back stack.
            items.add(new ImageClip(path, 0, layer, 200, 200));
            EditingFragment.openEditor(items, editingType, status, true);
        }
	}

	/**
	 * ==================== Activity or Fragment Living Cycle ====================
	 */
	@Override
	public void goBack() {
		super.goBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layoutScaler = new ViewScaler(getActivity(), 1080, 1920, 0);
		// The adapter is built in onCreate so the decoded images are kept across view recreation,
		// and the listener makes onImageSelected the callback for grid picks.
		imageAdapter = new ImageListAdapter(getActivity(), loadImages());
		imageAdapter.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.mc_fragment_editing_choose_image, container, false);

		// The whole inflated tree is scaled before the grid is wired to the adapter.
		layoutScaler.scaleViewTree(view);

		setupViews(view);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Detaching drops the grid's hold on the adapter, which this fragment keeps from onCreate
		// and attaches again in the next setupGrid call.
		if (gridView != null) gridView.setAdapter(null);

		super.onDestroyView();
	}
}
