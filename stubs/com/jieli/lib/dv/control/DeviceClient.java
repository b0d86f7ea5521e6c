package com.jieli.lib.dv.control;

import android.content.Context;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the JieLi DV SDK's device client (a vendor AAR no registry serves). create() opens
 * a TCP connection to the camera and reports the state to the listeners (2 connecting, then 0 or
 * 1). The vendor's command protocol is not known here, so every tryTo* command is answered 0 (not
 * sent) and no notifications arrive.
 */
public class DeviceClient {
    private final Context context;
    private final List<OnConnectStateListener> stateListeners = new ArrayList<>();
    private final List<OnNotifyListener> notifyListeners = new ArrayList<>();
    private Socket socket;

    public DeviceClient(Context context) {
        this.context = context;
    }

    public void registerConnectStateListener(OnConnectStateListener l) {
        synchronized (stateListeners) {
            stateListeners.add(l);
        }
    }

    public void unregisterConnectStateListener(OnConnectStateListener l) {
        synchronized (stateListeners) {
            stateListeners.remove(l);
        }
    }

    public void registerNotifyListener(OnNotifyListener l) {
        synchronized (notifyListeners) {
            notifyListeners.add(l);
        }
    }

    public void unregisterNotifyListener(OnNotifyListener l) {
        synchronized (notifyListeners) {
            notifyListeners.remove(l);
        }
    }

    private void report(int state) {
        List<OnConnectStateListener> copy;
        synchronized (stateListeners) {
            copy = new ArrayList<>(stateListeners);
        }
        for (OnConnectStateListener l : copy)
            l.onStateChanged(state);
    }

    public void create(final String ip, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(Constants.DEVICE_STATE_CONNECTING);
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(ip, port), 3000);
                    synchronized (DeviceClient.this) {
                        socket = s;
                    }
                    report(Constants.DEVICE_STATE_CONNECTED);
                } catch (IOException | IllegalArgumentException e) {
                    report(Constants.DEVICE_STATE_DISCONNECTED);
                }
            }
        }).start();
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            socket = null;
        }
    }

    public void release() {
        close();
        synchronized (stateListeners) {
            stateListeners.clear();
        }
        synchronized (notifyListeners) {
            notifyListeners.clear();
        }
    }

    private void notSent(SendResponse response) {
        if (response != null)
            response.onResponse(0);
    }

    public void tryToAccessDevice(String version, SendResponse response) {
        notSent(response);
    }

    public void tryToKeepAlive(SendResponse response) {
        notSent(response);
    }

    public void tryToOpenRTStream(int type, int format, int width, int height, int fps, SendResponse response) {
        notSent(response);
    }

    public void tryToCloseRTStream(int type, SendResponse response) {
        notSent(response);
    }

    public void tryToRequestMediaFiles(int type, SendResponse response) {
        notSent(response);
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        notSent(response);
    }

    public void tryToGet(RequestCmd cmd, SendResponse response) {
        notSent(response);
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        notSent(response);
    }

    public void tryToTakePhoto(SendResponse response) {
        notSent(response);
    }

    public void tryToDeleteFile(List<String> files, SendResponse response) {
        notSent(response);
    }
}
