package com.jieli.lib.dv.control.player;

/**
 * Stand-in for the JieLi DV SDK's live stream relay (not served by any registry). The real one
 * receives the camera's stream and relays it to local ports; this plain stand-in only keeps its
 * configuration and open state, and relays nothing.
 */
public class RealtimeStream {
    private final int type;
    private boolean deviceTimestamp;
    private String ip;
    private int port;
    private int audioPort;
    private int videoPort;
    private boolean open;

    public RealtimeStream(int type) {
        this.type = type;
    }

    public void useDeviceTimestamp(boolean use) {
        this.deviceTimestamp = use;
    }

    public boolean create(int port, String ip) {
        this.port = port;
        this.ip = ip;
        this.open = true;
        return true;
    }

    public void configure(int audioPort, int videoPort) {
        this.audioPort = audioPort;
        this.videoPort = videoPort;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void release() {
        open = false;
    }
}
