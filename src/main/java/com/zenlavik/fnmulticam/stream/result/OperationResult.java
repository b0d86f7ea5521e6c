/*
 * Result of a stream operation. The success flag is fixed at construction. A message plus either
 * an exception or a detail string come from the constructor chosen. A BroadcastInfo, StreamState,
 * URL, action and extras map can be added by setters that return this, so they chain after new.
 */
package com.zenlavik.fnmulticam.stream.result;

import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.model.BroadcastInfo;

import java.util.HashMap;

public class OperationResult {
    private boolean success = false;
    private BroadcastInfo broadcast = null;
    private LiveStream2.StreamState callback = null;
    private String message = null;
    private String detail = null;
    private Exception error = null;

    private String url = null;
    private String action = null;

    /**
     * Null unless setExtras runs; the map passed in is kept as is, not copied.
     */
    private HashMap<String, Object> extras = null;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * No constructor sets both error and detail, so at most one of them is non-null.
     */
    public OperationResult(boolean success, String message, Exception error) {
        this.success = success;
        this.message = message;
        this.error = error;
    }

    public OperationResult(boolean success, String message, String detail) {
        this.success = success;
        this.message = message;
        this.detail = detail;
    }

    /**
     * Like the other setters, returns this so calls chain, e.g. new
     * OperationResult(true).setCallback(state).setUrl(url).
     */
    public OperationResult setCallback(LiveStream2.StreamState callback) {
        this.callback = callback;
        return this;
    }

    public OperationResult setBroadcast(BroadcastInfo broadcast) {
        this.broadcast = broadcast;
        return this;
    }

    public OperationResult setAction(String action) {
        this.action = action;
        return this;
    }

    public OperationResult setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
        return this;
    }

    public String getAction() {
        return action;
    }

    public OperationResult setUrl(String url) {
        this.url = url;
        return this;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public Exception getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public LiveStream2.StreamState getCallback() {
        return callback;
    }

    public String getUrl() {
        return url;
    }

    public BroadcastInfo getBroadcast() {
        return broadcast;
    }
}
