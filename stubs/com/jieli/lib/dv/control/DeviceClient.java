package com.jieli.lib.dv.control;

import android.content.Context;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Constants;

import androidx.collection.ArrayMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the JieLi DV SDK's device client (a vendor AAR no registry serves). create() opens
 * a TCP connection to the camera and reports the state to the listeners (2 connecting, then 0 or
 * 1; 1 again when the camera hangs up). The vendor's wire protocol is not known here, so this
 * stand-in speaks its own: each tryTo* command goes out as one JSON line (op, topic, params,
 * files) and is answered 1 once sent (0 without a connection); each JSON line the camera sends
 * (topic, params, errorType) reaches the notify listeners as a NotifyInfo.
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
                    return;
                }
                read(s);
            }
        }).start();
    }

    /** Hands each line the camera sends to the notify listeners, until it hangs up. */
    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject n = new JSONObject(line);
                ArrayMap<String, String> params = null;
                JSONObject p = n.optJSONObject("params");
                if (p != null) {
                    params = new ArrayMap<>();
                    for (Iterator<String> k = p.keys(); k.hasNext(); ) {
                        String key = k.next();
                        params.put(key, p.getString(key));
                    }
                }
                NotifyInfo info = new NotifyInfo(n.getString("topic"), params, n.optInt("errorType"));
                List<OnNotifyListener> copy;
                synchronized (notifyListeners) {
                    copy = new ArrayList<>(notifyListeners);
                }
                for (OnNotifyListener l : copy)
                    l.onNotify(info);
            }
        } catch (IOException | JSONException e) {
            // closed
        }
        boolean ours;
        synchronized (this) {
            ours = socket == s;
        }
        if (ours)
            report(Constants.DEVICE_STATE_DISCONNECTED);
    }

    /** Sends one command line; 1 when it went out, 0 when there is no connection. */
    private void send(SendResponse response, String op, Object... pairs) {
        int sent = 0;
        try {
            JSONObject line = new JSONObject().put("op", op);
            for (int i = 0; i < pairs.length; i += 2)
                line.put((String) pairs[i], pairs[i + 1]);
            synchronized (this) {
                if (socket != null) {
                    socket.getOutputStream().write((line.toString() + "\n").getBytes("UTF-8"));
                    sent = 1;
                }
            }
        } catch (IOException | JSONException e) {
            sent = 0;
        }
        if (response != null)
            response.onResponse(sent);
    }

    private static Object params(ArrayMap<String, String> params) {
        JSONObject o = new JSONObject();
        if (params != null)
            for (int i = 0; i < params.size(); i++) {
                try {
                    o.put(params.keyAt(i), params.valueAt(i));
                } catch (JSONException e) {
                    // keys are strings
                }
            }
        return o;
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

    public void tryToAccessDevice(String version, SendResponse response) {
        send(response, "ACCESS", "version", version);
    }

    public void tryToKeepAlive(SendResponse response) {
        send(response, "KEEP_ALIVE");
    }

    public void tryToOpenRTStream(int type, int format, int width, int height, int fps, SendResponse response) {
        send(response, "RT_OPEN", "type", type, "format", format, "width", width, "height", height, "fps", fps);
    }

    public void tryToCloseRTStream(int type, SendResponse response) {
        send(response, "RT_CLOSE", "type", type);
    }

    public void tryToRequestMediaFiles(int type, SendResponse response) {
        send(response, "MEDIA", "type", type);
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        send(response, "PUT", "topic", cmd.getTopic(), "params", params(cmd.getParams()));
    }

    public void tryToGet(RequestCmd cmd, SendResponse response) {
        send(response, "GET", "topic", cmd.getTopic());
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("start", String.valueOf(start));
        send(response, "RECORD", "params", params(params));
    }

    public void tryToTakePhoto(SendResponse response) {
        send(response, "PHOTO");
    }

    public void tryToDeleteFile(List<String> files, SendResponse response) {
        send(response, "DELETE", "files", new JSONArray(files));
    }
}
