/*
 * Shows the status of one live broadcast, found in LiveStreamManager under a fixed tag, and lets
 * the user stop it or discard it. onCreate attaches an event listener to the stream and calls
 * handleBroadcastState once. That call either attaches a status listener for active states or
 * tears the broadcast down for finished ones. onResume calls updateControls, which maps the stream
 * state to the icon, label and button; while STREAMING it also starts a blink thread and, for
 * YouTube, a repeating re-cue of the embedded player. The teardown paths share one pattern: a
 * background thread switches the camera's "rtmp_enable" setting from "on" to "off", then on the UI
 * thread the stored broadcast preferences are cleared, the stream is removed and the page leaves.
 * The static flags closed, needsRefresh and showCreateHint carry results to and from other pages.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.device.net.ViewScaler;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.DrawableIds;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressDialogHelper;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.livestream.teach.LiveStreamTeachFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * One page per broadcast. The camera device is handed in through show(), and the broadcast itself
 * is looked up by tag rather than passed in.
 */
public class LiveStreamPreviewFragment extends PageFragment {

    /**
     * Set when this page is closed.
     */
    public static boolean closed = false;

    /**
     * Set before this page is closed when the live stream pages should be refreshed.
     */
    public static boolean needsRefresh = false;

    /**
     * When set, a hint dialog is shown once while the broadcast is created or waiting to start.
     */
    public static boolean showCreateHint = false;

    /**
     * Built in onCreate against a 1080 by 1920 reference size and applied to the whole inflated
     * view tree in onCreateView.
     */
    private ViewScaler viewScaler;

    private LiveStreamManager liveStreamManager;

    /**
     * onCreate dereferences the result of findStream straight away, so a stream must already be
     * registered under "liveStreamTag" before this page is created.
     */
    private LiveStream2 liveStream;

    /**
     * Created in onCreate and used only for the YouTube re-cue loop; onPause and onDestroy clear
     * every pending message on it.
     */
    private Handler handler;

    /**
     * Stays null until the YouTube player reports successful initialization, which is why the
     * re-cue loop checks it before use.
     */
    private YouTubePlayer youtubePlayer;

    private YouTubePlayerSupportFragment youtubeFragment;

    /**
     * The view fields below are assigned in onCreateView; updateControls touches them only after
     * its isVisible check.
     */
    private ImageView logoView;

    private ImageView statusIcon;

    private TextView statusLabel;

    private Button controlButton;

    private TextView helpText;

    private TextView facebookLinkText;

    /**
     * True while a blink thread should keep running. It is set when STREAMING starts a thread and
     * cleared by every other state and by onPause, which ends the loop on its next check.
     */
    private boolean blinking = false;

    // Lets a blink thread left from before a quick pause and resume end once a new one starts.
    private int blinkRun = 0;

    /**
     * Phase of the blink: each tick flips it and shows or hides the icon and label to match.
     */
    private boolean iconVisible = false;

    /**
     * Set through a field by show() and not through fragment arguments, so it is null for an
     * instance created any other way. The RTMP shutdown steps therefore check it for null.
     */
    private CameraDevice streamConfig;

    /**
     * Set once the player reports the video ended; after that the re-cue loop returns without
     * rescheduling itself.
     */
    private boolean playbackEnded = false;

    /**
     * Shared by the control button, the help text and the Facebook link, and dispatched on the
     * clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // What the button does depends on the live state. CREATED, COMPLETED and DELETED
            // discard the broadcast, and STREAMING asks for a stop. WAIT_START does nothing, and
            // updateControls disables the button in that state anyway.
            if (id == IdRes.btn_stream_control) {
                switch (liveStream.getState()) {
                    case CREATED:
                    case COMPLETED:
                    case DELETED:
                        // The camera call runs off the main thread, and the UI work after it is
                        // posted back with runOnUi. The RTMP setting is changed only when it
                        // exists and its value is exactly "on"; a missing setting or any other
                        // value skips the call.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (streamConfig != null && streamConfig.state.settings.get("rtmp_enable") != null &&
                                        streamConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                                    streamConfig.startVideoWithPath(streamConfig.state.settings.get("rtmp_enable"), "off", false, true);
                                }
                                runOnUi(new Runnable() {
                                    public void run() {
                                        // The stored broadcast id, RTMP link and type flags are
                                        // wiped and the stream is dropped from the manager before
                                        // the page leaves with needsRefresh set.
                                        clearBroadcastPrefs();
                                        liveStreamManager.removeStream(liveStream);
                                        needsRefresh = true;
                                        goBack();
                                    }
                                });
                            }
                        }).start();
                        break;
                    case STREAMING:
                        // Only liveStreamCallback is attached here; its onStart,
                        // onSuccess and onSignInRequired then drive the progress dialog and the result
                        // dialog.
                        liveStream.setStopListener(liveStreamCallback);
                        break;
                    default:
                        break;
                }
            } else if (id == IdRes.txt_help) {
                // Opens the teaching page for the current stream type.
                LiveStreamTeachFragment.open(liveStream.getType(), false);
            } else if (id == IdRes.txt_facebook_link && liveStream.getInfo().getPlayUrl() != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(liveStream.getInfo().getPlayUrl())));
            }
        }
    };

    /**
     * Attached in onCreate. Only state changes are acted on; the other events are ignored here.
     */
    private LiveStream2.StreamEventListener liveStreamListener = new LiveStream2.StreamEventListener() {
        @Override
        public void onNotFound(LiveStream2 stream, String tag) {
            // Do nothing.
        }

        @Override
        public void onStateChanged(LiveStream2 stream) {
            // updateControls returns early while the page is hidden, so a state change seen then
            // shows only after onResume calls it again.
            updateControls();
        }

        @Override
        public void onSignInRequired(LiveStream2 stream, String tag) {
            // Do nothing.
        }

        @Override
        public void onFailure(LiveStream2 stream, String tag) {
            // Do nothing.
        }
    };

    /**
     * Attached by handleBroadcastState for CREATED, WAIT_START and STREAMING. onStart shows the
     * progress dialog and the remaining methods dismiss it, except onPermissionRequired.
     */
    private LiveStream2.StreamStatusListener liveStreamStatusListener = new LiveStream2.StreamStatusListener() {

        @Override
        public void onSignInRequired(LiveStream2 stream, String tag) {
            // Sign-in trouble leaves the page at once, without a dialog.
            hideProgress();
            goBack();
        }

        @Override
        public void onSuccess(LiveStream2 stream) {
            updateControls();
            hideProgress();
            // The hint is shown only when the flag is set and the state is CREATED or WAIT_START.
            // For STREAMING the flag stays set for a later call.
            if (showCreateHint && (liveStream.getState() == LiveStream2.StreamState.CREATED ||
                    liveStream.getState() == LiveStream2.StreamState.WAIT_START)) {
                showCreateHint = false;
                showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                        getString(StringRes.fn_live_stream_dialog_message_title_progressdialog),
                        null, null,
                        getString(StringRes.fn_live_stream_dialog_ok),
                        null, null, null);
            }
        }

        @Override
        public void onNotFound(LiveStream2 stream, final String errorMsg) {
            // Same teardown as the control button, but it removes the stream passed to the
            // callback. Leaving is deferred until the user presses OK.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (streamConfig != null && streamConfig.state.settings.get("rtmp_enable") != null &&
                            streamConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                        streamConfig.startVideoWithPath(streamConfig.state.settings.get("rtmp_enable"), "off", false, true);
                    }
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            clearBroadcastPrefs();
                            liveStreamManager.removeStream(stream);
                            hideProgress();
                            showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                                    getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast),
                                    null, null,
                                    getString(StringRes.fn_live_stream_dialog_ok),
                                    null, null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog safeDialog, int whichClicked) {
                                            // needsRefresh is set only on OK, so the page stays
                                            // open while the dialog is up.
                                            needsRefresh = true;
                                            goBack();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onPermissionRequired(Exception e, String timestamp) {
            // Do nothing.
        }

        @Override
        public void onStart(LiveStream2 stream) {
            showProgress();
        }

        @Override
        public void onFailure(LiveStream2 stream, String errorMsg) {
            hideProgress();
            // The error text from the callback becomes the dialog message, and the page stays
            // open.
            showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                    errorMsg, null, null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null, null, null);
        }

    };

    /**
     * Stop-request callback that the control button attaches in STREAMING.
     */
    private LiveStream2.StreamCallback liveStreamCallback = new LiveStream2.StreamCallback() {
        @Override
        public void onSuccess(LiveStream2 stream) {
            // After a successful stop the RTMP output is switched off. Unlike the deletion paths,
            // the preferences and the stream are kept and the page stays open, with refreshed
            // controls and a success dialog.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (streamConfig != null && streamConfig.state.settings.get("rtmp_enable") != null &&
                            streamConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                        streamConfig.startVideoWithPath(streamConfig.state.settings.get("rtmp_enable"), "off", false, true);
                    }
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            updateControls();
                            hideProgress();
                            showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                                    getString(StringRes.fn_live_stream_dialog_message_stop_broadcast_success),
                                    null, null,
                                    getString(StringRes.fn_live_stream_dialog_ok),
                                    null, null, null);
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onStart(LiveStream2 stream) {
            showProgress();
        }

        /**
         * Called after live stream deleted.
         */
        @Override
        public void onNotFound(LiveStream2 stream, String broadcastId) {
            // Same deletion teardown as the status listener's onNotFound, ending with needsRefresh
            // and goBack once the user presses OK.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (streamConfig != null && streamConfig.state.settings.get("rtmp_enable") != null &&
                            streamConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                        streamConfig.startVideoWithPath(streamConfig.state.settings.get("rtmp_enable"), "off", false, true);
                    }
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            clearBroadcastPrefs();
                            liveStreamManager.removeStream(stream);
                            hideProgress();
                            showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                                    getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast),
                                    null, null,
                                    getString(StringRes.fn_live_stream_dialog_ok),
                                    null, null,
                                    new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog safeDialog, int whichClicked) {
                                            needsRefresh = true;
                                            goBack();
                                        }
                                    });
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onCancel(LiveStream2 liveStream2) {

        }

        @Override
        public void onUserMismatch(LiveStream2 stream, String errorMsg) {

        }

        /**
         * Called when an error occurred.
         */
        @Override
        public void onSignInRequired(LiveStream2 stream, String errorMsg) {
            // Unlike the status listener, this shows the error text first and leaves only after
            // the user presses OK.
            hideProgress();
            showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                    errorMsg, null, null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null, null,
                    new MessageDialog.DialogButtonListener() {

                        @Override
                        public void onClick(MessageDialog safeDialog, int whichClicked) {
                            goBack();
                        }
                    });
        }

        @Override
        public void onFailure(LiveStream2 stream, String errorMsg) {
            hideProgress();
            // Reports the error and stays on the page so the user can retry.
            showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                    errorMsg, null, null,
                    getString(StringRes.fn_live_stream_dialog_ok),
                    null, null, null);
        }
    };

    /**
     * The camera device is stored on the new instance before FragmentNavigator.replace adds it;
     * backStack is forwarded unchanged.
     */
    public static void show(CameraDevice streamConfig, boolean backStack) {
        LiveStreamPreviewFragment fragment = new LiveStreamPreviewFragment();
        fragment.streamConfig = streamConfig;
        FragmentNavigator.replace(fragment, backStack);
    }

    /**
     * Each button is added only when its text is non-null, and every caller here passes only the
     * neutral text. With setCancelable(false), that neutral button is the only way to close the
     * dialog. Its listener may be null, and then pressing it just dismisses.
     */
    private void showMessageDialog(String title, String msg, String positiveBtnText, String negativeBtnText, String neutralBtnText,
                   MessageDialog.DialogButtonListener positiveListener, MessageDialog.DialogButtonListener negativeListener, MessageDialog.DialogButtonListener neutralListener) {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        if (positiveBtnText != null)
            dialog.setPositiveButton(positiveBtnText, positiveListener, true);
        if (negativeBtnText != null)
            dialog.setNegativeButton(negativeBtnText, negativeListener, true);
        if (neutralBtnText != null)
            dialog.setNeutralButton(neutralBtnText, neutralListener, true);
        dialog.show();
    }

    /**
     * Resets the five broadcast keys: the two strings to null and the three flags to false.
     */
    private void clearBroadcastPrefs() {
        PreferenceHelper.putString("broadcast_id", null);
        PreferenceHelper.putString("rtmp_link", null);
        PreferenceHelper.putBoolean("live_stream_type_youtube", false);
        PreferenceHelper.putBoolean("live_stream_type_facebook", false);
        PreferenceHelper.putBoolean("live_stream_degrees", false);
    }

    private void hideProgress() {
        ProgressDialogHelper.dismiss();
    }

    /**
     * Reads the API key from the application's manifest meta-data. Any exception, including a
     * NullPointerException when the app has no meta-data bundle, is printed and turns into a null
     * return, which initYoutubePlayer passes on unchanged.
     */
    private String getYoutubeApiKey() {
        try {
            ApplicationInfo appInfo
                    = getContext().getPackageManager().getApplicationInfo(
                    getContext().getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("com.youtube.data.API_KEY");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Every exit from this page goes through here, including the action bar's back icon, so closed
     * is set before the base class navigates.
     */
    @Override
    public void goBack() {
        closed = true;
        super.goBack();
    }

    /**
     * Runs once from onCreate, before any view exists, and decides what to do with the broadcast
     * as found on entry. Active states attach the status listener; COMPLETED and DELETED tear the
     * broadcast down and differ only in the message shown.
     */
    private void handleBroadcastState() {
        switch (liveStream.getState()) {
            case CREATED:
            case WAIT_START:
            case STREAMING:
                liveStream.setStatusListener(liveStreamStatusListener);
                break;
            case COMPLETED:
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (streamConfig != null && streamConfig.state.settings.get("rtmp_enable") != null &&
                                streamConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                            streamConfig.startVideoWithPath(streamConfig.state.settings.get("rtmp_enable"), "off", false, true);
                        }
                        runOnUi(new Runnable() {
                            public void run() {
                                clearBroadcastPrefs();
                                liveStreamManager.removeStream(liveStream);
                                showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                                        getString(StringRes.fn_live_stream_dialog_message_live_broadcast_is_complete),
                                        null, null,
                                        getString(StringRes.fn_live_stream_dialog_ok),
                                        null, null,
                                        new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onClick(MessageDialog safeDialog, int whichClicked) {
                                                needsRefresh = true;
                                                goBack();
                                            }
                                        });
                            }
                        });
                    }
                })).start();
                break;
            case DELETED:
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (streamConfig != null && streamConfig.state.settings.get("rtmp_enable") != null &&
                                streamConfig.state.settings.get("rtmp_enable").value.equals("on")) {
                            streamConfig.startVideoWithPath(streamConfig.state.settings.get("rtmp_enable"), "off", false, true);
                        }
                        runOnUi(new Runnable() {
                            public void run() {
                                clearBroadcastPrefs();
                                liveStreamManager.removeStream(liveStream);
                                showMessageDialog(getString(StringRes.fn_live_stream_dialog_title),
                                        getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast),
                                        null, null,
                                        getString(StringRes.fn_live_stream_dialog_ok),
                                        null, null,
                                        new MessageDialog.DialogButtonListener() {
                                            @Override
                                            public void onClick(MessageDialog safeDialog, int whichClicked) {
                                                needsRefresh = true;
                                                goBack();
                                            }
                                        });
                            }
                        });
                    }
                })).start();
                break;
            default:
                break;
        }
    }

    /**
     * Called only for YOUTUBE_LIVE from onCreateView. It builds the player fragment, starts its
     * asynchronous initialization with the manifest key, and places it into the youtube_player
     * container through the child fragment manager.
     */
    private void initYoutubePlayer() {
        youtubeFragment = YouTubePlayerSupportFragment.newInstance();

        youtubeFragment.initialize(getYoutubeApiKey(), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                youtubePlayer = player;
                // The broadcast id serves as the video id. cueVideo loads the video without
                // starting playback.
                youtubePlayer.cueVideo(liveStream.getInfo().getBroadcastId());
                youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

                    @Override
                    public void onLoaded(String reason) {

                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason reason) {
                        // Only UNAUTHORIZED_OVERLAY is handled, with a two-second toast shown only
                        // while this page is visible; other error reasons are ignored.
                        switch (reason) {
                            case UNAUTHORIZED_OVERLAY:
                                if (isVisible())
                                    AppContext.showToast(getString(StringRes.fn_live_stream_toast_message_unauthorized_overlay), 2000);
                                break;
                        }
                    }

                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onVideoEnded() {
                        playbackEnded = true;
                    }

                    @Override
                    public void onAdStarted() {
                    }

                    @Override
                    public void onVideoStarted() {
                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            }
        });

        // commit schedules the transaction rather than running it at once, so the player view
        // appears after onCreateView returns.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(IdRes.youtube_player, youtubeFragment);
        transaction.commit();
    }

    /**
     * Maps the live state to the status icon, label and control button. It does nothing while the
     * page is hidden. For example, WAIT_START shows off-air with a disabled stop button, and
     * CREATED shows the same with the button enabled.
     */
    private void updateControls() {
        if (!isVisible())
            return;

        switch (liveStream.getState()) {
            case CREATED:
                blinking = false;
                // In CREATED the button reads "stop", but clickListener treats a click in this
                // state as discarding the broadcast.
                statusIcon.setImageResource(DrawableIds.mc_live_stream_off_air);
                statusLabel.setText(getString(StringRes.fn_live_stream_preview_off_air));
                controlButton.setText(getString(StringRes.fn_live_stream_preview_stop_broadcast));
                controlButton.setEnabled(true);
                statusIcon.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.VISIBLE);
                break;
            case WAIT_START:
                blinking = false;
                statusIcon.setImageResource(DrawableIds.mc_live_stream_off_air);
                statusLabel.setText(getString(StringRes.fn_live_stream_preview_off_air));
                controlButton.setText(getString(StringRes.fn_live_stream_preview_stop_broadcast));
                controlButton.setEnabled(false);
                statusIcon.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.VISIBLE);
                break;
            case STREAMING:
                controlButton.setText(getString(StringRes.fn_live_stream_preview_stop_broadcast));
                controlButton.setEnabled(true);
                statusIcon.setImageResource(DrawableIds.mc_live_stream_on_air);
                statusLabel.setText(getString(StringRes.fn_live_stream_preview_on_air));

                // A new blink thread starts only when none is marked running. blinkRun is
                // incremented and captured, so after a pause and resume the old thread holding run
                // 1 exits once run 2 exists, even if blinking is true again.
                if (!blinking) {
                    blinking = true;
                    final int run = ++blinkRun;

                    // Blinking the icon.
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (blinking && run == blinkRun) {
                                    // The view changes are posted to the main thread. Each pass
                                    // flips visibility and then sleeps 1000 ms, giving one second
                                    // on and one second off.
                                    AppContext.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (iconVisible) {
                                                iconVisible = false;
                                                statusIcon.setVisibility(View.INVISIBLE);
                                                statusLabel.setVisibility(View.INVISIBLE);
                                            } else {
                                                iconVisible = true;
                                                statusIcon.setVisibility(View.VISIBLE);
                                                statusLabel.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                    Thread.sleep(1000L);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    })).start();
                }

                // The re-cue loop runs first with a delay of 0 and then every 10000 ms while the
                // state stays STREAMING and playback has not ended. It stops by not rescheduling
                // itself, or when onPause or onDestroy clears the handler.
                if (liveStream.getType() == LiveStream2.StreamType.YOUTUBE_LIVE) {
                    // Update embedded YouTube player.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playbackEnded)
                                return;

                            if (liveStream.getState() == LiveStream2.StreamState.STREAMING) {
                                if(youtubePlayer!=null)
                                    youtubePlayer.cueVideo(liveStream.getInfo().getBroadcastId());
                                handler.postDelayed(this, 10000);
                            }
                        }
                    }, 0);
                }
                break;
            case COMPLETED:
            case DELETED:
                // Finished states show off-air with a "create broadcast" label. Clicking in these
                // states takes the discard path in clickListener.
                blinking = false;
                statusIcon.setImageResource(DrawableIds.mc_live_stream_off_air);
                statusLabel.setText(getString(StringRes.fn_live_stream_preview_off_air));
                controlButton.setText(getString(StringRes.fn_live_stream_preview_create_broadcast));
                controlButton.setEnabled(true);
                statusIcon.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The progress dialog is owned by ProgressDialogHelper; hideProgress dismisses it through the
     * same helper.
     */
    private void showProgress() {
        ProgressDialogHelper.show(getActivity(), getString(StringRes.fn_live_stream_dialog_title),
                getString(StringRes.fn_live_stream_dialog_message_process));
    }

    /**
     * The order matters: the stream must be looked up and its event listener attached before
     * handleBroadcastState runs. State changes that call triggers then reach updateControls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewScaler = new ViewScaler(getActivity(), 1080, 1920, 0);

        liveStreamManager = LiveStreamManager.getInstance(getContext());
        liveStream = liveStreamManager.findStream("liveStreamTag");

        // update liveStream listener
        liveStream.setEventListener(liveStreamListener);
        handler = new Handler();
        handleBroadcastState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent so viewScaler can scale the tree before it is attached.
        View view = inflater.inflate(LayoutRes.mc_fragment_live_stream_preview, null);
        viewScaler.scaleViewTree(view);

        // The shared action bar is reset first, removing items, message and popup listener left by
        // other pages, and then given this page's back and settings buttons.
        getActionBar().hideAllItems();
        getActionBar().setTitle(getString(StringRes.fn_live_stream_preview_action_bar_title));
        getActionBar().setMsg(null);
        getActionBar().setPopupListener((FNActionBar.ActionBarListener) null, false);

        // "Back" button
        getActionBar().setLeftIcon(DrawableIds.mc_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                goBack();
            }
        });

        // "Setting" button
        getActionBar().setIcon1(0, getString(StringRes.fn_live_stream_preview_action_bar_setting), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the live settings page with the same camera device this page received.
                LiveStreamSettingFragment.open(LiveStreamSettingFragment.LiveMode.SETTING_LIVE, streamConfig, false);
            }
        });

        getActionBar().show();

        logoView = (ImageView) view.findViewById(IdRes.img_logo);
        statusIcon = (ImageView) view.findViewById(IdRes.img_status);
        statusLabel = (TextView) view.findViewById(IdRes.txt_status);
        controlButton = (Button) view.findViewById(IdRes.btn_stream_control);
        helpText = (TextView) view.findViewById(IdRes.txt_help);
        facebookLinkText = (TextView) view.findViewById(IdRes.txt_facebook_link);

        // Type-specific setup: YouTube gets its logo and the embedded player with the link hidden,
        // while Facebook gets its logo and the link shown. Any other type gets neither.
        if (liveStream.getType() == LiveStream2.StreamType.YOUTUBE_LIVE) {
            logoView.setImageResource(DrawableIds.mc_live_stream_youtube_logo);
            initYoutubePlayer();
            facebookLinkText.setVisibility(View.GONE);
        } else if (liveStream.getType() == LiveStream2.StreamType.FACEBOOK_LIVE) {
            logoView.setImageResource(DrawableIds.mc_live_stream_facebook_logo);
            facebookLinkText.setVisibility(View.VISIBLE);
        }

        // Off-air is the initial look until onResume's updateControls applies the real state.
        statusIcon.setImageResource(DrawableIds.mc_live_stream_off_air);
        statusLabel.setText(getString(StringRes.fn_live_stream_preview_off_air));
        statusLabel.setTextColor(getResources().getColor(ColorIds.mc_live_stream_preview_off_air));

        // Any other type keeps the button text from the layout.
        if (liveStream.getType() == LiveStream2.StreamType.YOUTUBE_LIVE ||
                liveStream.getType() == LiveStream2.StreamType.FACEBOOK_LIVE)
            controlButton.setText(getString(StringRes.fn_live_stream_preview_stop_broadcast));

        controlButton.setTextColor(getResources().getColor(ColorIds.mc_live_stream_preview_control_text));
        controlButton.setOnClickListener(clickListener);

        helpText.setText(getString(StringRes.fn_live_stream_preview_help));
        helpText.setTextColor(getResources().getColor(ColorIds.mc_live_stream_preview_help_text));
        helpText.setOnClickListener(clickListener);

        // The link text is HTML-formatted and clickable through LinkMovementMethod. The click
        // listener separately opens the stream's play URL when there is one.
        facebookLinkText.setText(Html.fromHtml(getString(StringRes.fn_live_stream_preview_watch_on_facebook)));
        facebookLinkText.setTextColor(getResources().getColor(ColorIds.mc_live_stream_preview_watch_on_facebook_text));
        facebookLinkText.setAutoLinkMask(Linkify.ALL);
        facebookLinkText.setMovementMethod(LinkMovementMethod.getInstance());
        facebookLinkText.setOnClickListener(clickListener);

        // Checked after the view is built. An exit request leaves immediately and takes
        // precedence; a reload request leaves with needsRefresh set.
        if(AppContext.exitRequested) {
            goBack();
        }
        else if (AppContext.reloadRequested) {
            needsRefresh = true;
            goBack();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending handler message, including a scheduled re-cue.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending re-cue runs and the blink loop are stopped when the page pauses; onResume calls
        // updateControls, which restarts them if the stream is still STREAMING.
        blinking = false;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the current state whenever the page returns. This restarts blinking and the
        // re-cue loop if the stream is still STREAMING.
        updateControls();
    }
}
