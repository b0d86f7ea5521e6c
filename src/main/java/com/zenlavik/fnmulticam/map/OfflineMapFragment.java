/*
 * Page that lists offline-map cities from an OfflineMapManager and lets the user search them.
 * onCreate shows a progress dialog and creates the manager. The manager's onVerifyComplete
 * callback dismisses the dialog and fills the main list with downloaded cities. Opening the
 * SearchView swaps the main list and its message for a search list, rebuilt from the typed text on
 * every change. Closing the search or pressing back in search mode swaps the lists back and
 * recreates the manager. Leaving the page pauses the manager.
 */
package com.zenlavik.fnmulticam.map;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.map.offline.OfflineMapAdapter;

import java.util.ArrayList;
import java.util.List;

import app.device.net.ViewScaler;

/**
 * Fragment use for display Offline-map Database
 */
public class OfflineMapFragment extends PageFragment implements OfflineMapManager.OfflineMapDownloadListener,
        OfflineMapManager.OfflineLoadedListener, SearchView.OnQueryTextListener {

    /**
     * The main list pairs with messageText and the search list with searchMessageText; each pair
     * is shown or hidden together.
     */
    private ListView mapList;
    private ListView searchList;

    private TextView messageText;
    private TextView searchMessageText;
    private SearchView searchView;
    private ViewScaler layoutHelper;
    private List<OfflineMapCity> cityList = new ArrayList<>();
    private List<OfflineMapProvince> provinceList = new ArrayList<>();
    /**
     * Replaced by initOfflineMapManager, which destroys the previous one first, so only one
     * manager reports to this fragment.
     */
    private OfflineMapManager offlineMapManager = null;
    private ProgressDialog progressDialog;

    /**
     * Does nothing unless the fragment is visible. Otherwise each call builds a fresh adapter from
     * the manager's downloaded cities plus the text; typing "a" then "ab" builds two adapters, the
     * second replacing the first.
     */
    private void loadCityList(String cityName) {
        if (isVisible()) {
            searchList.setVisibility(View.VISIBLE);
            mapList.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            searchList.setAdapter(null);
            OfflineMapAdapter adapter = new OfflineMapAdapter(getActivity(), getContext(), searchList,
                    cityName,
                    searchMessageText, offlineMapManager.getDownloadOfflineMapCityList());
            searchList.setAdapter(adapter);
        }
    }

    /**
     * Show off-line map fragment, start {@link FragmentNavigator} APIs
     * @param addToStack true to add fragment to back stack
     */
    public static void show(boolean addToStack) {
        // Always shows a new instance; addToStack decides whether back returns to the page
        // underneath.
        FragmentNavigator.replace(new OfflineMapFragment(), addToStack);
    }

    /**
     * initial offlineMapManager
     */
    private void initOfflineMapManager() {
        if (offlineMapManager != null) {
            offlineMapManager.destroy();
        }
        offlineMapManager = new OfflineMapManager(getContext(), this);
        offlineMapManager.setOnOfflineLoadedListener(this);
    }

    @Override
    public void goBack() {
        // In search mode, back leaves search instead of the page.
        if (searchList.getVisibility() == View.VISIBLE || searchMessageText.getVisibility() == View.VISIBLE) {
            searchMessageText.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            mapList.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            // The recreated manager reports through onVerifyComplete again, which rebuilds the
            // main list's adapter.
            initOfflineMapManager();
            // The query is cleared first: with text in it, setIconified(true) would only clear the
            // text, whose change shows the (empty) search list again.
            searchView.setQuery("", false);
            searchView.setIconified(true);
            // Runs on the manager just created, and the method returns, so the page stays open.
            offlineMapManager.pause();

            return;
        }
        // Paused before leaving the page.
        offlineMapManager.pause();
        super.goBack();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setCoverMode(false);
        getActionBar().hideAllItems();
        getActionBar().setPopupListener(null,false);
        getActionBar().setTitle(getString(StringRes.fn_title_off_line_map));

        // The dialog stays until the manager has loaded (onVerifyComplete).
        progressDialog = ProgressDialog
                .show(getActivity(), null, getResources().getText(
                        StringRes.msg_camera_configuring),
                        true);

        // Created here rather than through initOfflineMapManager because no earlier manager exists
        // yet.
        offlineMapManager = new OfflineMapManager(getContext(), this);
        offlineMapManager.setOnOfflineLoadedListener(this);
        // Used in onCreateView to scale the inflated layout.
        layoutHelper = new ViewScaler(getActivity(), 1080, 1920, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.mc_fragment_dowload_off_map, container, false);
        // Scaled before any child view is looked up.
        layoutHelper.scaleView(view);

        mapList = (ListView) view.findViewById(IdRes.dowloadoffmap_list);
        searchList = (ListView) view.findViewById(IdRes.search_list);

        messageText = (TextView) view.findViewById(IdRes.messagetext);
        // Both message views start hidden; the adapters receive them and the list switches show
        // them.
        messageText.setVisibility(View.GONE);
        searchMessageText = (TextView) view.findViewById(IdRes.search_messagetext);
        searchMessageText.setVisibility(View.GONE);
        searchView = (SearchView) view.findViewById(IdRes.searchbar);
        searchView.setOnQueryTextListener(this);
        // Returning false lets SearchView also run its default collapse.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                searchMessageText.setVisibility(View.GONE);
                searchList.setVisibility(View.GONE);
                mapList.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                initOfflineMapManager();
                return false;
            }
        });
        // Tapping the search icon opens the search list, filled with an empty filter.
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchList.setVisibility(View.VISIBLE);
                mapList.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                loadCityList("");
            }
        });
        // Tapping the widget body expands the search field itself and then opens the unfiltered
        // search list.
        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchList.setVisibility(View.VISIBLE);
                mapList.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                searchView.setIconified(false);
                loadCityList("");
            }
        });
        return view;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke rebuilds the search adapter; false leaves SearchView's default handling
        // in place.
        loadCityList(newText);
        // Clears the main list's message while searching.
        messageText.setText("");
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        loadCityList(query);
        messageText.setText("");
        return false;
    }

    /**
     * Once the manager has verified the local data, the downloaded cities fill the main list;
     * each row's adapter follows its own downloads.
     */
    @Override
    public void onVerifyComplete() {
        // Dismissed before the visibility check, so the dialog closes even when the list can't be
        // filled.
        progressDialog.dismiss();
        if (isVisible()) {
            mapList.setAdapter(new OfflineMapAdapter(getActivity(), getContext(), mapList, "",
                    messageText, offlineMapManager.getDownloadOfflineMapCityList()));
        }
    }

    /**
     * Download progress is not handled at page level.
     */
    @Override
    public void onDownload(int status, int completeCode, String downName) {
    }

    /**
     * Removals are not handled at page level either.
     */
    @Override
    public void onRemove(boolean success, String cityName, String msg) {
    }

}
