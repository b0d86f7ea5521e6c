/*
 * Both callbacks run at once, on the caller's thread, and only for a listener set beforehand; the
 * real player reports them later, as the video actually loads.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: an empty view whose
 * player keeps the cued video id. Without a developer key initialization fails with
 * DEVELOPER_KEY_INVALID; with one the plain player is handed out.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final PlainPlayer player = new PlainPlayer();

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.length() == 0)
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        else
            listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Remembers the cued video and reports loading, then loaded. */
    static class PlainPlayer implements YouTubePlayer {
        String videoId;
        PlayerStateChangeListener listener;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            if (listener != null) {
                listener.onLoading();
                listener.onLoaded(videoId);
            }
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }
    }
}
