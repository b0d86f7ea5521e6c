/*
 * Frame layout that holds one recording status view and one live-stream status view. For each
 * view, an instance passed in is only kept as a reference. A null makes the layout create its own
 * view and add it as a child, so only views created here are attached to this layout.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;

public class StatusLayout extends FrameLayout {
    public RecordingStatusView recordingStatusView;
    public LiveStreamStatusView liveStreamStatusView;

    /**
     * Both views are set up in the constructor, so neither field is null once construction
     * finishes.
     */
    public StatusLayout(Context context, RecordingStatusView recordingStatus, LiveStreamStatusView liveStreamStatus) {
        super(context);
        setRecordingStatusView(recordingStatus);
        setLiveStreamStatusView(liveStreamStatus);
    }

    public void setRecordingStatusView(RecordingStatusView rView) {
        if (rView == null) {
            recordingStatusView = new RecordingStatusView(getContext());
            addView(recordingStatusView);
        } else
            recordingStatusView = rView;
    }

    public void setLiveStreamStatusView(LiveStreamStatusView lView) {
        if (lView == null) {
            liveStreamStatusView = new LiveStreamStatusView(getContext());
            addView(liveStreamStatusView);
        } else
            liveStreamStatusView = lView;
    }

    public void setActive(boolean active) {

    }

    public void clearStatus() {

    }

    public void refreshStatus() {

    }
}
