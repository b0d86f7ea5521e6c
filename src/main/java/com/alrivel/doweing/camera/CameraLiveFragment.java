/*
 * Shows a live stream from a camera reached through the current Wi-Fi gateway, lets the user save
 * snapshots of it, and returns the saved file paths to the fragment that opened it. Each onResume
 * shows a ConnectionDialog whose handler drives a fixed chain through dialogListener: connect on a
 * background thread, then set the camera mode, then fetch the stream path and build a VrVideoView
 * on the main thread. Player and transfer callbacks report into the dialog while it is showing,
 * and otherwise toast and finish. finish() packs savedPaths, filled by snapshots and finished
 * downloads, into the result for the target fragment.
 */
package com.alrivel.doweing.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;

import app.transfer.FileTransferHandler;
import app.transfer.TransferManager;
import app.transfer.TransferStatus;
import vr.view.PlayerEventListener;
import vr.view.VrVideoView;
import app.device.net.WifiHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fragment of the preview (live) of the camera device
 *
 */
public class CameraLiveFragment extends BaseFragment {

    private static final String TAG = CameraLiveFragment.class.getSimpleName();

    /**
     * Remote camera capture cache folder
     */
    private static final File remoteCacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/" + MyApplication.getAppContext().getPackageName() + "/cache/remote/");

    /**
     * Built in onCreate and applied once to the whole container tree at the end of onCreateView.
     */
    private ResponsiveScaler scaler;
    /**
     * Root view returned by onCreateView; the player is inserted at index 0, so the VR and shot
     * buttons added before it are drawn above the video.
     */
    private FrameLayout container;
    /**
     * Disabled while a snapshot is in progress and enabled again by the callback that takeSnapshot
     * runs on the main thread.
     */
    private FNCropImageView shotButton;
    private ImageView vrButton;
    /**
     * Replaced by startLivePlayback each time a stream path is fetched and null before the first
     * one, which is why the buttons and onPause check it.
     */
    private VrVideoView player;

    /**
     * Set only in finish(), and only when at least one path was saved; while it is null the target
     * receives RESULT_CANCELED.
     */
    private Intent resultIntent;
    /**
     * Absolute paths of snapshots written by takeSnapshot and of files reported DOWNLOADED to
     * cameraListener, in arrival order.
     */
    private ArrayList<String> savedPaths = new ArrayList<>();

    /**
     * Recreated in onResume when none is on screen; the callbacks report progress to it only while
     * isShowing() is true and fall back to toasts otherwise.
     */
    private ConnectionDialog connectDialog;
    /**
     * Set only after a successful connect; once non-null, later connect requests skip straight to
     * success, and onDestroyView sends getDefault through it, logged as a disconnect.
     */
    private TransferManager camera;
    /**
     * Holds the manager only while getByNameFlag is running, so onPause can hand an unfinished
     * connect to a background getDefault call and clear the field.
     */
    private TransferManager pendingCamera;      // 準備做連線操作的攝影機
    /**
     * Taken from the "settinginfos" entry of the connect result; onSetupCameraMode searches it for
     * the entry whose "type" is "mode".
     */
    private ArrayList<HashMap<String, String>> settingInfos;

    /**
     * 取得照片存放路徑
     *
     * @param filename 照片的檔名
     * @return File 返回照片的 {@link File} 物件，無法建立資料夾時返回 null
     */
    private File createPhotoFile(String filename) {
        // Creates the cache folder on first use; if it neither exists nor can be made, null is
        // returned and the caller treats the snapshot as failed.
        if (!remoteCacheDir.exists() && !remoteCacheDir.mkdirs()) {
            return null;
        }

        // Splits on every dot but keeps only the first two pieces: "a.b.jpg" gives name "a" and
        // suffix "b", and a name with no dot gets suffix "jpg".
        String[] filenames = filename.split("\\.");
        String suffix;
        suffix = filenames.length > 1 ? filenames[1] : "jpg";

        File dest = new File(remoteCacheDir, filenames[0] + "." + suffix);
        int i = 1;
        // Only a free name is chosen, no file is created: if SNAP_x.jpg exists the loop tries
        // SNAP_x_1.jpg, then SNAP_x_2.jpg, until one is free.
        while (dest.exists()) {
            dest = new File(remoteCacheDir, filenames[0] + "_" + i + "." + suffix);
            i++;
        }

        return dest;
    }

    /**
     * 以 target 模式開啟此 Fragment：{@link #setTargetFragment(Fragment, int)}。
     * 當此 Fragment 結束的時候，目標 Fragment 會收到執行結果
     */
    public static void showAsTarget(BaseFragment targetFragment, int requestCode) {
        // The target fragment and request code set here are what finish() uses to deliver the
        // result.
        CameraLiveFragment fragment = new CameraLiveFragment();
        fragment.setTargetFragment(targetFragment, requestCode);

        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * 拍攝快照畫面，並將該畫面儲存為圖檔存起來
     *
     * @param callback 拍攝完成後在主執行緒執行的動作
     */
    private void takeSnapshot(Runnable callback) {
        // Capture, compression and file writing run on a new thread; the outcome and the callback
        // are posted back with runOnMain.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSaved = false;
                File snapshotFile = null;

                if (player != null) {
                    int videoW = player.getVideoWidth();
                    int videoH = player.getVideoHeight();

                    // A zero width or height means no frame size is known yet, so the attempt ends
                    // as a failure without choosing a file.
                    if (videoW > 0 && videoH > 0) {
                        // The bitmap has the video's own size, not the view's; it is passed to
                        // player.takeSnapshot, and a false return counts as a failure.
                        Bitmap snapshot = Bitmap.createBitmap(videoW, videoH, Bitmap.Config.ARGB_8888);
                        snapshotFile = createPhotoFile("SNAP_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                                Locale.getDefault()).format(new Date())
                                + ".jpg");
                        if (snapshotFile != null && player.takeSnapshot(snapshot)) {
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(snapshotFile);
                                // Quality 100 is the highest JPEG quality; isSaved is set after
                                // compress unless opening the stream threw FileNotFoundException.
                                snapshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                isSaved = true;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                // Copied into final locals so the main-thread Runnable can read them.
                final boolean savedFinal = isSaved;
                final File snapshotFileFinal = snapshotFile;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs first on both success and failure, so the shot button
                        // is enabled again either way.
                        if (callback != null) {
                            callback.run();
                        }

                        if (savedFinal) {
                            // 新增照片路徑至 savedPaths
                            savedPaths.add(snapshotFileFinal.getAbsolutePath());
                            ToastHelper.showToast(requireContext(), getString(R.string.cardv_photo_take_success), Toast.LENGTH_SHORT).show();
                        } else {
                            ToastHelper.showToast(requireContext(), getString(R.string.cardv_photo_take_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * 播放直播串流
     */
    private void startLivePlayback() {
        // Stops a late dialog step from building a player while the fragment is paused or closing.
        if (!isResumed()) {
            // Fragment not resumed. stop connecting.
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // getDefaultStatus is a network call and stays off the main thread; an errorCode
                // of 0 comes with the stream URL in "param" and the transport in "rtsp_transport".
                final HashMap<String, Object> map = camera.getDefaultStatus();
                Logger.debug(TAG, "getLivePath: " + map);

                // equals(0) compares against Integer 0, so success needs errorCode to be an
                // Integer with value 0.
                if (map.get("errorCode").equals(0)) {
                    final String livePath = (String) map.get("param");
                    final String rtspTransport = (String) map.get("rtsp_transport");

                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // Any earlier player is removed first, so repeated attempts leave only
                            // one video view in the container.
                            if (player != null) {
                                container.removeView(player);
                            }

                            // Transport "tcp" maps to 1; any other value, including a missing one,
                            // maps to 0.
                            player = new VrVideoView(requireContext(), "tcp".equals(rtspTransport) ? 1 : 0);
                            player.setLayoutParams(new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            player.setLiveDecoding(true);
                            player.getVRLibrary().switchInteractiveMode(requireActivity(), 2);
                            player.getVRLibrary().switchProjectionMode(requireActivity(), 209);
                            player.setOnFN360PlayerListener(playerListener);
                            container.addView(player, 0);

                            // Loading only starts the stream; its outcome arrives later through
                            // playerListener.
                            player.loadVideo(Uri.parse(livePath));
                        }
                    });


                } else {
                    // While the dialog is showing the error goes into it and the user stays on
                    // screen; otherwise a toast is shown and the fragment finishes.
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.notifyPlaybackResult(false, getString(R.string.cardv_camera_streaming_path_error) + " (" + map.get("errorCode") + ")");
                    } else {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast(requireContext(), getString(R.string.cardv_camera_streaming_path_error)
                                        + " (" + map.get("errorCode") + ")", Toast.LENGTH_SHORT).show();

                                finish();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void finish() {
        Tracker.start();

        // With one or more saved paths, the host activity's own intent is reused as the result,
        // carrying them as a String array under "EXTRA_MULTI_MEDIA_PATH".
        if (savedPaths.size() > 0) {
            // savedPaths 儲存存路徑，將他們依附在 intent 上並回傳存取路徑以及狀態
            Intent intent = requireActivity().getIntent();
            intent.putExtra("EXTRA_MULTI_MEDIA_PATH", savedPaths.toArray(new String[0]));
            resultIntent = intent;
        }

        // Only a BaseFragment target gets a result: RESULT_OK with resultIntent when it was set,
        // else RESULT_CANCELED with null.
        if (getTargetFragment() instanceof BaseFragment) {
            // 執行結束後，將 resultIntent 交給目標端 Fragment
            if (resultIntent != null) {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
            } else {
                ((BaseFragment) getTargetFragment()).dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        }

        // The result is dispatched before super.finish() is called.
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Record screen size for responsive layout
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Allow any screen orientation
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Disable sliding navigation drawer
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverColor(true, getResources().getColor(R.color.dw_gray1));
        actionBar.setAllowIndicatorShown(false);
        // Closing goes through finish(), so snapshots taken so far are still returned to the
        // target.
        actionBar.setStartImage(R.drawable.btn_nav_x_close_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                finish();
            }
        });
        actionBar.show();

        // Initiate content view
        this.container = new FrameLayout(requireContext());
        this.container.setBackgroundColor(getResources().getColor(R.color.dw_gray1));

        // Add VR mode button
        vrButton = new ImageView(requireContext());
        // The fixed 120 and 220 sizes and the 30 margin are set before scaler.scaleTree is applied
        // to the container.
        vrButton.setLayoutParams(new FrameLayout.LayoutParams(120, 120, Gravity.END | Gravity.BOTTOM));
        vrButton.setImageResource(R.drawable.vr_indicator);
        vrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while video plays; interactive mode 2 is set again before each
                // projection switch, matching startLivePlayback.
                if (player != null && player.isPlaying()) {
                    int currentMode = player.getVRLibrary().getProjectionMode();
                    // Toggle between display modes 224 and 209
                    int displayMode = (currentMode == 224) ? 209 : 224;

                    player.getVRLibrary().switchInteractiveMode(requireActivity(), 2);
                    player.getVRLibrary().switchProjectionMode(requireActivity(), displayMode);
                }
            }
        });
        this.container.addView(vrButton);

        // Add shot button
        shotButton = new FNCropImageView(requireContext());
        shotButton.setLayoutParams(new FrameLayout.LayoutParams(220, 220, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        shotButton.setBackgroundColor(getResources().getColor(R.color.dw_gray1_op50));
        shotButton.setImageResource(R.drawable.btn_camview_shot);

        float ratio = 0.5f;
        shotButton.setCircleCrop(ratio, ratio, ratio, Path.Direction.CW);  // 以圓形裁切按鈕
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button until the callback runs keeps a second snapshot thread from
                // starting during one capture.
                shotButton.setEnabled(false);
                // 拍照
                takeSnapshot(new Runnable() {
                    @Override
                    public void run() {
                        shotButton.setEnabled(true);
                    }
                });
            }
        });
        this.container.addView(shotButton);
        // The params read back are the FrameLayout.LayoutParams set above, which extend
        // MarginLayoutParams, so the cast holds.
        ViewGroup.MarginLayoutParams shotButtonLayoutParams = (ViewGroup.MarginLayoutParams) shotButton.getLayoutParams();
        shotButtonLayoutParams.bottomMargin = 30;
        shotButton.setLayoutParams(shotButtonLayoutParams);

        // Scale layout
        scaler.scaleTree(this.container);

        return this.container;
    }

    /**
     * Only a connected camera is released; getDefault runs on its own thread and the view is torn
     * down without waiting for it.
     */
    @Override
    public void onDestroyView() {
        // Disconnect camera
        if (camera != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> map = camera.getDefault();
                    Logger.debug(TAG, "disconnect: " + map);
                }
            }).start();
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stopping here pairs with the isResumed checks in the listeners, which ignore events
        // while paused.
        if (player != null && player.isPlaying()) {
            player.stop();
        }

        // An unfinished connect is abandoned: the field is cleared and getDefault is sent to that
        // manager in the background, logged as a disconnect.
        if (pendingCamera != null) {
            final TransferManager pendingCamera = this.pendingCamera;
            this.pendingCamera = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> map = pendingCamera.getDefault();
                    Logger.debug(TAG, "disconnect: " + map);
                }
            }).start();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new dialog is made unless one is on screen, and its show() restarts the connect chain,
        // so coming back from Wi-Fi settings tries again.
        if (connectDialog == null || !connectDialog.isShowing()) {
            connectDialog = new ConnectionDialog(requireContext(), dialogListener);
            connectDialog.show();
        }
    }


    /**
     * 連線對話框的事件監聽
     */
    private ConnectionDialog.Listener dialogListener = new ConnectionDialog.Listener() {

        @Override
        public void onCancelClicked(ConnectionDialog dialog) {
            dialog.dismissWithAnimation();

            finish();
        }

        @Override
        public void onConnectCamera(ConnectionDialog dialog) {
            // The gateway of the current Wi-Fi network is used as the camera's address; null means
            // no usable network, and the dialog shows the unstable Wi-Fi message as a connect
            // failure.
            WifiHelper helper = WifiHelper.getInstance(requireContext());
            final String gatewayIp = helper.getGatewayIp();
            if (gatewayIp != null) {
                String ssid = helper.getSsid();
                dialog.setTitleText(ssid != null ? ssid : "Unknown SSID");

                // An already connected camera is reused and reported as success at once, which
                // moves the dialog on to mode setup.
                if (camera == null) {
                    // Create a new thread to connecting the camera device
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final TransferManager connectingCamera = new TransferManager();
                            pendingCamera = connectingCamera;

                            // Blocks until the connect attempt ends, which is why it runs on its
                            // own thread.
                            HashMap<String, Object> map = connectingCamera.getByNameFlag(gatewayIp, true);
                            Logger.debug(TAG, "connect: " + map);

                            pendingCamera = null;

                            if (map.get("errorCode").equals(0)) {
                                // Connect success
                                camera = connectingCamera;
                                camera.addListener(cameraListener);
                                settingInfos = (ArrayList<HashMap<String, String>>) map.get("settinginfos");

                                if (connectDialog != null && connectDialog.isShowing()) {
                                    connectDialog.notifyConnectResult(true, null);
                                }
                            } else {
                                // Connect fail
                                if (connectDialog != null && connectDialog.isShowing()) {
                                    // The error code alone becomes the extra line under the
                                    // dialog's connect-fail text.
                                    connectDialog.notifyConnectResult(false, map.get("errorCode").toString());
                                }
                            }
                        }
                    }).start();
                } else {
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.notifyConnectResult(true, null);
                    }
                }
            } else {
                dialog.setTitleText(getString(R.string.cardv_wifi_not_stable_message));
                if (connectDialog != null && connectDialog.isShowing()) {
                    connectDialog.notifyConnectResult(false, null);
                }
            }
        }

        @Override
        public void onSetupCameraMode(ConnectionDialog dialog) {
            // 將鏡頭模式設定為 video 或是 photo
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (settingInfos != null) {
                        HashMap<String, String> modeInfo = null;
                        // The loop does not stop at a match, so if several entries have type
                        // "mode" the last one is used.
                        for (HashMap<String, String> settingInfo : settingInfos) {
                            if (settingInfo.get("type").equals("mode")) {
                                modeInfo = settingInfo;
                            }
                        }

                        if (modeInfo != null) {
                            // Only a camera currently in "playback" is switched; any other mode,
                            // or no mode entry, counts as ready.
                            if (modeInfo.get("param").equals("playback")) {
                                // options is searched as plain text, so video is tried before
                                // photo: "photo;video;" still selects video.
                                if (modeInfo.get("options").contains("video;")) {
                                    HashMap<String, Object> map = camera.getStatusByNameAndKey("mode", "video");
                                    Logger.debug(TAG, "setSetting: " + map);
                                    if (!map.get("errorCode").equals(0)) {
                                        if (connectDialog != null && connectDialog.isShowing()) {
                                            connectDialog.notifyPlayerResult(false, "Change to video mode fail (" + map.get("errorCode") + ")");
                                        }
                                        return;
                                    }
                                } else if (modeInfo.get("options").contains("photo;")) {
                                    HashMap<String, Object> map = camera.getStatusByNameAndKey("mode", "photo");
                                    Logger.debug(TAG, "setSetting: " + map);
                                    if (!map.get("errorCode").equals(0)) {
                                        if (connectDialog != null && connectDialog.isShowing()) {
                                            connectDialog.notifyPlayerResult(false, "Change to photo mode fail (" + map.get("errorCode") + ")");
                                        }
                                        return;
                                    }
                                } else {
                                    if (connectDialog != null && connectDialog.isShowing()) {
                                        connectDialog.notifyPlayerResult(false, "Camera video & photo mode not supported");
                                    }
                                    return;
                                }
                            }
                        }

                        // Reached after a successful switch or when no switch was needed; success
                        // moves the dialog on to player preparation.
                        if (connectDialog != null && connectDialog.isShowing()) {
                            connectDialog.notifyPlayerResult(true, null);
                        }
                    } else {
                        if (connectDialog != null && connectDialog.isShowing()) {
                            connectDialog.notifyPlayerResult(false, "SettingInfo list not found");
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onPreparePlayer(ConnectionDialog dialog) {
            // Called from the dialog's main-thread handler; the network call inside
            // startLivePlayback moves to its own thread.
            startLivePlayback();
        }
    };

    /**
     * 全景相機播放器事件監聽
     */
    private PlayerEventListener playerListener = new PlayerEventListener() {
        @Override
        public void onError() {
            // Events after the fragment left the resumed state are ignored.
            if (!isResumed()) {
                return;
            }

            // During setup the error stays in the dialog; once the dialog is gone the fragment
            // toasts and closes.
            if (connectDialog != null && connectDialog.isShowing()) {
                connectDialog.notifyPlaybackResult(false, getString(R.string.cardv_player_playing_error));
            } else {
                ToastHelper.showToast(requireContext(), getString(R.string.cardv_player_playing_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void onCompletion() {
            if (!isResumed()) {
                return;
            }

            if (connectDialog != null && connectDialog.isShowing()) {
                // Completion is reported to the dialog with success false, so it shows the
                // playback failure text.
                connectDialog.notifyPlaybackResult(false, getString(R.string.cardv_player_playing_complete));
            } else {
                ToastHelper.showToast(requireContext(), getString(R.string.cardv_player_playing_complete), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void onRenderingStart() {
            // A frame rendered after the fragment paused stops the player at once, because onPause
            // may have run before the stream started.
            if (!isResumed()) {
                player.stop();
                return;
            }

            if (connectDialog != null && connectDialog.isShowing()) {
                // The first rendered frame is what dismisses the dialog.
                connectDialog.notifyPlaybackResult(true, null);
            }
        }

        @Override
        public void onFpsChanged(boolean allowReconnect, float fps) {

        }

        @Override
        public void onProgress(long currentTime, long totalTime) {

        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }
    };

    /**
     * 攝影機的連線與檔案傳輸事件監聽
     */
    private FileTransferHandler cameraListener = new FileTransferHandler() {
        @Override
        public void onFileTransfer(Object param, File localFile, String saveName, long totalSize, long transferSize, HashMap<String, Object> map, TransferStatus status) {
            if (!isResumed()) {
                return;
            }

            // Only DOWNLOADED events are recorded; reports with any other status are ignored.
            if (status == TransferStatus.DOWNLOADED) {
                ToastHelper.showToast(requireContext(), param + " downloaded", Toast.LENGTH_SHORT).show();
                savedPaths.add(localFile.getAbsolutePath()); // 新增路徑到 savedPaths
            }
        }

        @Override
        public void onThumbTransfer(Object param, File localFile, String saveName, long totalSize, long transferSize, HashMap<String, Object> map, boolean overwrite, TransferStatus status) {

        }

        // Treated as a lost connection: toast and finish, which still returns the paths saved so
        // far.
        @Override
        public void pause() {
            if (!isResumed()) {
                return;
            }

            // Connection Lost - Finish current view
            ToastHelper.showToast(requireContext(), getString(R.string.cardv_camera_disconnected), Toast.LENGTH_SHORT).show();

            finish();
        }

        // Only warns; the fragment stays open.
        @Override
        public void cancel() {
            if (!isResumed()) {
                return;
            }

            // Connection unstable
            ToastHelper.showToast(requireContext(), getString(R.string.cardv_wifi_not_stable_message), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(int statusCode, HashMap<String, Object> map) {
            // Status 59 stops playback and calls camera.stopTask with the same code; 34 only stops
            // playback; any other code is ignored.
            switch (statusCode) {
                case 59:
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }

                    camera.stopTask(statusCode);
                    break;

                case 34:
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    break;
            }
        }
    };
}
