/*
 * Shows a page for picking YouTube or Facebook as the live-stream service and starts a login for
 * the chosen one. onCreate builds two list items and their adapter, and onCreateView scales the
 * layout, sets up the action bar and wires the list click listener. onCreateView also reads static
 * flags shared with LiveStreamSettingFragment and LiveStreamPreviewFragment to decide whether to
 * stay here, go back, or jump to the preview. A tap replaces the stream stored under
 * "liveStreamTag" and asks LiveStreamManager to log in, with launchCallback receiving the outcome.
 * onResume refreshes each item's logged-in state, and onActivityResult hands login results back to
 * the manager.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.livestream.adapter.LiveStreamLaunchAdapter;
import com.zenlavik.fnmulticam.livestream.adapter.StreamTypeItem;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import app.device.net.ViewScaler;

import java.util.ArrayList;

public class LiveStreamLaunchFragment extends PageFragment {
    private ViewScaler renderer;
    private TextView descriptionText;
    private TextView webLinkText;
    private ListView streamTypeList;

    private LiveStreamLaunchAdapter streamAdapter;
    private ArrayList<StreamTypeItem> streamItems;
    private LiveStreamManager liveStreamManager;
    /**
     * Camera info handed over by showLaunch and passed on unchanged to the settings and preview
     * pages; only showLaunch sets it.
     */
    private CameraDevice liveStreamInfo;

    /**
     * Builds a fresh fragment, stores the camera info on it before navigation, then replaces the
     * current page with it.
     */
    public static void showLaunch(CameraDevice liveStreamInfo, boolean animation) {
        LiveStreamLaunchFragment liveLaunchFragment = new LiveStreamLaunchFragment();
        liveLaunchFragment.liveStreamInfo = liveStreamInfo;
        FragmentNavigator.replace(liveLaunchFragment, animation);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked row index is used as an index into StreamType.values(), so the item
            // order built in onCreate must match the declaration order of the enum; a type other
            // than the two handled cases does nothing.
            switch (LiveStream2.StreamType.values()[position]) {
                case YOUTUBE_LIVE:
                    // Saved broadcast data from a previous session is wiped first, so the settings
                    // flow that follows a login starts from empty values.
                    clearStreamPrefs();
                    // Any existing stream under the shared tag is removed before a new one is
                    // created, so only the new stream of the chosen type is left under
                    // "liveStreamTag".
                    LiveStream2 stream = liveStreamManager.findStream("liveStreamTag");
                    if (stream != null) {
                        liveStreamManager.removeStream(stream);
                    }
                    liveStreamManager.createStream(null, null, LiveStream2.StreamType.YOUTUBE_LIVE, "liveStreamTag");
                    // The fragment is passed in so the manager can launch a login activity through
                    // onActivityResultRequired; the result then comes back through launchCallback.
                    liveStreamManager.login(LiveStreamLaunchFragment.this, LiveStream2.StreamType.YOUTUBE_LIVE, launchCallback);
                    break;
                case FACEBOOK_LIVE:
                    clearStreamPrefs();
                    LiveStream2 stream2 = liveStreamManager.findStream("liveStreamTag");
                    if (stream2 != null) {
                        liveStreamManager.removeStream(stream2);
                    }
                    liveStreamManager.createStream(null, null, LiveStream2.StreamType.FACEBOOK_LIVE, "liveStreamTag");
                    liveStreamManager.login(LiveStreamLaunchFragment.this, LiveStream2.StreamType.FACEBOOK_LIVE, launchCallback);
                    break;
            }
        }
    };

    /**
     * Builds a dialog that can't be dismissed by back or an outside tap and has a single OK button
     * with no listener.
     */
    private void showMessageDialog(String message) {
        MessageDialog messageDialog = new MessageDialog(getActivity());
        messageDialog.setTitle(getString(StringRes.fn_live_stream_dialog_title));
        messageDialog.setMessage(message);
        messageDialog.setCancelable(false);
        messageDialog.setPositiveButton(getString(StringRes.fn_live_stream_dialog_ok), null, true);
        messageDialog.show();
    }

    /**
     * Resets the broadcast id, the RTMP link and the three stream flags that are stored in
     * preferences.
     */
    private void clearStreamPrefs() {
        PreferenceHelper.putString("broadcast_id", null);
        PreferenceHelper.putString("rtmp_link", null);
        PreferenceHelper.putBoolean("live_stream_type_youtube", false);
        PreferenceHelper.putBoolean("live_stream_type_facebook", false);
        PreferenceHelper.putBoolean("live_stream_degrees", false);
    }

    private void refreshStreamStatus() {
        if (streamAdapter == null) {
            return;
        }
        // Rows are matched by their title string, not by position, so each title must equal the
        // resource string used when the items were built in onCreate.
        for (int i = 0; i < streamAdapter.getCount(); i++) {
            if (((StreamTypeItem) streamAdapter.getItem(i)).title.equals(getString(StringRes.fn_live_stream_launch_youtube_title))) {
                ((StreamTypeItem) streamAdapter.getItem(i)).loggedIn = liveStreamManager.isLoggedIn(LiveStream2.StreamType.YOUTUBE_LIVE);
            } else if (((StreamTypeItem) streamAdapter.getItem(i)).title.equals(getString(StringRes.fn_live_stream_launch_facebook_title))) {
                ((StreamTypeItem) streamAdapter.getItem(i)).loggedIn = liveStreamManager.isLoggedIn(LiveStream2.StreamType.FACEBOOK_LIVE);
            }
        }
        // The adapter is told to redraw so each row switches to the icon and text color for its
        // new login state.
        streamAdapter.notifyDataSetChanged();
    }

    private LiveStreamManager.ManagerEventListener launchCallback = new LiveStreamManager.ManagerEventListener() {
        @Override
        public void onLoggedIn(LiveStream2.StreamType streamType) {

            // The stream type is ignored: a login to either service opens the settings page in
            // create mode, without animation.
            LiveStreamSettingFragment.open(LiveStreamSettingFragment.LiveMode.CREATE_LIVE, liveStreamInfo, false);
        }

        @Override
        public void onLoginFailed(LiveStream2.StreamType streamType, String errorMessage) {
            // Unlike onLoginError, a failed login only shows the message and keeps the current
            // login state.
            showMessageDialog(errorMessage);
        }

        @Override
        public void onActivityResultRequired(LiveStream2.StreamType streamType, int requestCode, Intent intent) {
            // Started from this fragment so the result arrives in this fragment's
            // onActivityResult, which forwards it to the manager.
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onLoginError(LiveStream2.StreamType streamType, String errorMessage) {
            // The failed type is logged out before the dialog is shown.
            LiveStreamManager.getInstance(getContext()).logout(streamType, null);
            showMessageDialog(errorMessage);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout sizes are scaled from a 1080 by 1920 design size; scaleViewTree in onCreateView
        // applies it to the inflated views.
        renderer = new ViewScaler(getActivity(), 1080, 1920, 0);
        liveStreamManager = LiveStreamManager.getInstance(getContext());
        streamItems = new ArrayList<>();
        // Both items start as not logged in, each with its own pair of icons and text colors for
        // the two states; refreshStreamStatus in onResume sets the real state.
        streamItems.add(new StreamTypeItem(DrawableIds.mc_live_stream_youtube_unlogin, DrawableIds.mc_live_stream_youtube_login, ColorIds.mc_live_stream_launch_un_login_text, ColorIds.mc_live_stream_launch_login_text,
                getString(StringRes.fn_live_stream_launch_youtube_title), false));
        streamItems.add(new StreamTypeItem(DrawableIds.mc_live_stream_facebook_unlogin, DrawableIds.mc_live_stream_facebook_login, ColorIds.mc_live_stream_launch_un_login_text, ColorIds.mc_live_stream_launch_login_text,
                getString(StringRes.fn_live_stream_launch_facebook_title), false));
        streamAdapter = new LiveStreamLaunchAdapter(getActivity(), streamItems);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The root is inflated without a parent, then every view in it is scaled before it is
        // used.
        View view = inflater.inflate(LayoutRes.mc_fragment_live_stream_launch, null);
        renderer.scaleViewTree(view);
        getActionBar().hideAllItems();
        getActionBar().setTitle(getString(StringRes.fn_live_stream_launch_action_bar_title));
        getActionBar().setMsg(null);
        getActionBar().setPopupListener(null, false);
        getActionBar().setLeftIcon(DrawableIds.mc_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        getActionBar().show();
        descriptionText = (TextView) view.findViewById(IdRes.txt_description);
        webLinkText = (TextView) view.findViewById(IdRes.txt_web_link);
        streamTypeList = (ListView) view.findViewById(IdRes.list_stream_type);
        descriptionText.setText(getString(StringRes.fn_live_stream_launch_choose_service));
        descriptionText.setTextColor(getResources().getColor(ColorIds.mc_live_stream_launch_choose_service_text));
        webLinkText.setText(getResources().getString(StringRes.fn_live_stream_launch_web_link));
        webLinkText.setTextColor(getResources().getColor(ColorIds.mc_live_stream_launch_web_link_text));
        // The link text is set and linkified but stays hidden; web URLs in it only become
        // clickable when it is made visible.
        webLinkText.setVisibility(View.GONE);
        webLinkText.setAutoLinkMask(Linkify.WEB_URLS);
        webLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        webLinkText.setLinkTextColor(getResources().getColor(ColorIds.mc_live_stream_launch_web_link_message));
        streamTypeList.setAdapter(streamAdapter);
        streamTypeList.setOnItemClickListener(itemClickListener);

        // Each branch clears all four shared flags, so their values take effect only once. When
        // both flags are set the page stays; when exactly one is set, for example closed true and
        // needsRefresh false, the page goes back at once.
        if (LiveStreamPreviewFragment.closed || LiveStreamPreviewFragment.needsRefresh) {
            if (LiveStreamPreviewFragment.closed && LiveStreamPreviewFragment.needsRefresh) {
                LiveStreamSettingFragment.needRefresh = false;
                LiveStreamSettingFragment.settingsSaved = false;
                LiveStreamPreviewFragment.needsRefresh = false;
                LiveStreamPreviewFragment.closed = false;
            } else {
                LiveStreamSettingFragment.needRefresh = false;
                LiveStreamSettingFragment.settingsSaved = false;
                LiveStreamPreviewFragment.needsRefresh = false;
                LiveStreamPreviewFragment.closed = false;
                goBack();
            }
        } else {
            // Neither flag was set, so this is a normal entry to the page.
            LiveStreamSettingFragment.needRefresh = false;
            LiveStreamSettingFragment.settingsSaved = false;
            LiveStreamPreviewFragment.needsRefresh = false;
            LiveStreamPreviewFragment.closed = false;
            // A stream that is already running goes straight to the preview
            LiveStream2 streamUsed = liveStreamManager.findStream("liveStreamTag");
            // A stream in any state but IDLE counts as running, and the launch page is skipped for
            // the preview without animation.
            if (streamUsed != null && streamUsed.getState() != LiveStream2.StreamState.IDLE) {
                LiveStreamPreviewFragment.show(liveStreamInfo, false);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is null when no view was ever created; detaching the adapter lets it drop its
        // hold on the list.
        if (streamTypeList != null) {
            streamTypeList.setAdapter(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login state may have changed while the page was hidden, for example after a login
        // activity, so the rows are updated on each resume.
        refreshStreamStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its request code, so the manager can finish a login
        // that it started through onActivityResultRequired.
        liveStreamManager.onActivityResult(requestCode, resultCode, data);
    }
}
