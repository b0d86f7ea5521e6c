/*
 * Runs the camera setup steps as a small state machine on a main-thread Handler. Results reported
 * from any thread through notifyConnectResult, notifyPlayerResult or notifyPlaybackResult become
 * messages: 2 and 4 update the text and call the next Listener step, 6 dismisses the dialog, and
 * 1, 3 and 5 show a failure text with the optional error appended and stop the chain. show()
 * starts the chain by posting 0, which asks the listener to connect.
 */
package com.alrivel.doweing.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;

/**
 * Connection dialog of the camera connectivity, which prepares
 * WiFi settings, camera settings and playback.
 *
 */
public class ConnectionDialog extends FNAlertDialog {

    /**
     * 與主執行序溝通的 Handler
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The optional error text passed to the notify methods; null for the progress steps.
            Object errorMessage = message.obj;
            switch (message.what) {
                // Listener steps are called from here, so onConnectCamera, onSetupCameraMode and
                // onPreparePlayer run on the main thread.
                case 0:
                    // Update connecting message
                    setContentText(getContext().getString(R.string.cardv_camera_connecting));

                    if (listener != null) {
                        listener.onConnectCamera(ConnectionDialog.this);
                    }
                    break;

                case 1: {
                    // Update connect fail message
                    String errorText = getContext().getString(R.string.cardv_camera_connect_fail);
                    if (errorMessage != null) {
                        // A non-null error adds a second line, so error "5" gives the fail text, a
                        // line break, then 5.
                        errorText += "\n" + errorMessage;
                    }
                    setContentText(errorText);
                    break;
                }

                case 2:
                    setContentText(getContext().getString(R.string.cardv_camera_preparing));

                    if (listener != null) {
                        listener.onSetupCameraMode(ConnectionDialog.this);
                    }
                    break;

                case 3: {
                    String errorText = getContext().getString(R.string.cardv_camera_init_fail);
                    if (errorMessage != null) {
                        errorText += "\n" + errorMessage;
                    }
                    setContentText(errorText);
                    break;
                }

                case 4:
                    // Update player preparing message
                    setContentText(getContext().getString(R.string.cardv_player_preparing));
                    if (listener != null) {
                        listener.onPreparePlayer(ConnectionDialog.this);
                    }
                    break;

                case 5: {
                    // Update fail playing state message
                    String errorText = getContext().getString(R.string.cardv_player_init_fail);
                    if (errorMessage != null) {
                        errorText += "\n" + errorMessage;
                    }
                    setContentText(errorText);
                    break;
                }

                case 6:
                    // Dismiss dialog
                    dismissWithAnimation();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * May be null; each call site checks it before use.
     */
    private Listener listener;

    /**
     * 建構子
     *
     * @param context 上下文，用來取得相關資源
     * @param listener 連線對話框的監聽
     */
    public ConnectionDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * 當接收到連線結果的回應時，使用本方法通知對話框
     *
     * @param success 成功與否
     * @param errorMessage 錯誤訊息內容
     */
    public void notifyConnectResult(boolean success, String errorMessage) {
        // Success moves on to 2 (mode setup); failure goes to 1, which shows the text and ends the
        // chain.
        int what = success ? 2 : 1;
        Message.obtain(handler, what, errorMessage).sendToTarget();
    }

    /**
     * 當鏡頭模式設定完成時，使用本方法通知對話框
     *
     * @param success 成功與否
     * @param errorMessage 錯誤訊息內容
     */
    public void notifyPlayerResult(boolean success, String errorMessage) {
        // 4 starts player preparation; 3 shows the init failure and ends the chain.
        int what = success ? 4 : 3;
        Message.obtain(handler, what, errorMessage).sendToTarget();
    }

    /**
     * 當接收到播放狀態的回應時，使用本方法通知對話框
     *
     * @param success 成功與否
     * @param errorMessage 錯誤訊息內容
     */
    public void notifyPlaybackResult(boolean success, String errorMessage) {
        // 6 dismisses the dialog; 5 shows the playback failure and keeps it open.
        int what = success ? 6 : 5;
        Message.obtain(handler, what, errorMessage).sendToTarget();
    }

    @Override
    public void show() {
        Tracker.start();

        // Back and outside touches do not close it, so the user leaves only through the cancel or
        // Wi-Fi buttons.
        setCancelable(false);

        setCancelText(getContext().getString(R.string.confirm_cancel));
        setCancelClickListener(new OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog) {
                if (listener != null) {
                    listener.onCancelClicked(ConnectionDialog.this);
                }
            }
        });

        setConfirmText(getContext().getString(R.string.cardv_wifi_settings));
        setConfirmClickListener(new OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog) {
                // Dismissed before opening system Wi-Fi settings, so the fragment's onResume later
                // builds a fresh dialog and connects again.
                sweetAlertDialog.dismiss();

                // Jump to WiFi settings
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                getContext().startActivity(intent);
            }
        });

        // Posted before super.show(), but since the message is queued it is handled after show()
        // returns.
        handler.sendEmptyMessage(0);
        super.show();
    }

    /**
     * 連線對話框的事件監聽
     */
    public interface Listener {

        /**
         * 當使用者點擊取消按鈕時收到通知
         */
        void onCancelClicked(ConnectionDialog dialog);

        /**
         * 準備要開始與攝影機連線時收到通知
         */
        void onConnectCamera(ConnectionDialog dialog);

        /**
         * 準備要開始與設定鏡頭模式
         */
        void onSetupCameraMode(ConnectionDialog dialog);

        /**
         * 準備要開始播放時收到通知
         */
        void onPreparePlayer(ConnectionDialog dialog);

    }
}
