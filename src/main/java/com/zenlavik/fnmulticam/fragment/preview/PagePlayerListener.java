/*
 * Turns one video page's player callbacks into adapter and PreviewListener calls. Start, error and
 * stop events unlock pager swiping, hide the loading bar, report progress 0 and re-run
 * configurePlayer, while playback locks swiping. Remote calls for resume, pause request and stop
 * run on new threads through PlayRemoteTask, PauseRemoteTask and StopRemoteTask. getPlayPath
 * returns the local file if it exists; otherwise it opens and closes a remote session to get a
 * streaming path.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.message.ErrorMessages;
import com.zenlavik.fnmulticam.player.FNPlayerView;

class PagePlayerListener implements FNPlayerView.PlayerListener {
    final PreviewPagerAdapter.PageHolder holder;
    final PreviewPagerAdapter adapter;
    final FileInfo file;

    PagePlayerListener(PreviewPagerAdapter adapter, PreviewPagerAdapter.PageHolder holder, FileInfo file) {
        this.adapter = adapter;
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void onReset() {
        if (adapter.listener != null) {
            adapter.listener.onPlayStart();
        }

        // Swiping is allowed again here, and the progress report of 0 plus configurePlayer leave
        // the page ready to play from the start.
        adapter.viewPager.setCanSelect(true);

        adapter.updateLoading(holder, false);

        if (adapter.listener != null) {
            adapter.listener.onPlayPause();
            adapter.listener.onPlayProgress(holder.item, 0);
        }

        adapter.configurePlayer(holder.item, holder.videoView);
    }

    @Override
    public void onProgress(long position, long duration) {
        if (adapter.listener != null) {
            adapter.listener.onPlayProgress(holder.item, position);
        }
    }

    @Override
    public void onPlaying() {
        // Locks page swiping during playback; onPause, onStop, onReset and onError unlock it
        // again.
        adapter.viewPager.setCanSelect(false);

        // Only the two 360 player types get this tap callback; other players rely on the click
        // listeners set in instantiateItem.
        if (holder.videoView.getPlayerType() == FNPlayerView.PlayerType.PLAYER_360 || holder.videoView.getPlayerType() == FNPlayerView.PlayerType.PLAYER_360_LOCAL) {
            holder.videoView.setOptions(new PlayerTapListener(this));
        }

        if (adapter.listener != null) {
            adapter.listener.onPlayPause();
        }

        adapter.updateLoading(holder, false);
    }

    @Override
    public void onUserAction() {
        if (adapter.listener != null) {
            adapter.listener.onPhotoTap();
        }
    }

    @Override
    public void onFinished() {
        if (adapter.listener != null) {
            adapter.listener.onVideoTap();
        }
    }

    @Override
    public void onPrepare() {
        if (adapter.listener != null) {
            adapter.listener.onPlayEnd();
        }

        adapter.updateLoading(holder, true);
    }

    @Override
    public void onResume() {
        // The remote call runs on its own thread instead of inside this callback; with no remote
        // device nothing happens.
        if (adapter.remote != null) {
            Thread th = new Thread(new PlayRemoteTask(this));
            th.start();
        }
    }

    @Override
    public boolean isRestartPending() {
        // Only a CAMERA_REMOTE device can report a pending restart, and the answer is whether the
        // file manager holds an entry for that device with a null item.
        if (adapter.remote != null && adapter.remote.type == CameraDevice.CameraType.CAMERA_REMOTE) {
            return adapter.mediaManager.containsItem(adapter.remote, null);
        }

        return false;
    }

    @Override
    public String getPlayPath() {
        // The path is chosen in this order: the existing local file, then, for indexed files, a
        // remote stream for the replacement if there is one, or else for the file itself if it is
        // downloadable. Any other case reports an error code and returns null.
        if (file.getFile().exists()) {
            return file.getFile().getAbsolutePath();
        } else if (file.indexed) {
            if (adapter.remote != null && file.replacement != null) {
                String callName = file.replacement.path;

                // In both remote branches a session is started to get the streaming path and then
                // stopped by name. A failure in either step is reported and returns null, so the
                // player gets no path.
                CommandResult result = adapter.remote.startSession(callName, "http");

                if (!result.isSuccess) {
                    ErrorMessages.handleResult(result, 0);
                    return null;
                }

                CommandResult stopResult = adapter.remote.stopByName(callName);

                if (!stopResult.isSuccess) {
                    ErrorMessages.handleResult(stopResult, 0);
                    return null;
                }

                // If the session succeeded without a streaming path, an empty string is returned
                // instead of null.
                return result.streamingPath != null ? result.streamingPath : "";
            } else if (adapter.remote != null && file.isDownloadable()) {
                String callName = file.path;

                CommandResult result = adapter.remote.startSession(callName, "http");

                if (!result.isSuccess) {
                    ErrorMessages.handleResult(result, 0);
                    return null;
                }

                CommandResult stopResult = adapter.remote.stopByName(callName);

                if (!stopResult.isSuccess) {
                    ErrorMessages.handleResult(stopResult, 0);
                    return null;
                }

                return result.streamingPath != null ? result.streamingPath : "";
            } else {
                ErrorMessages.reportError(-103, 0);
            }
        } else {
            ErrorMessages.reportError(-13, 0);
        }

        return null;
    }

    @Override
    public void onPauseRequested() {
        if (adapter.remote != null) {
            Thread th = new Thread(new PauseRemoteTask(this));
            th.start();
        }
    }

    @Override
    public void onTick() {
        if (adapter.listener != null) {
            adapter.listener.onPlayResume();
        }
    }

    @Override
    public void onError() {
        // Runs the same reset sequence as onReset, after first passing the error to the listener.
        if (adapter.listener != null) {
            adapter.listener.onError();
        }

        adapter.viewPager.setCanSelect(true);

        adapter.updateLoading(holder, false);

        if (adapter.listener != null) {
            adapter.listener.onPlayPause();
            adapter.listener.onPlayProgress(holder.item, 0);
        }

        adapter.configurePlayer(holder.item, holder.videoView);
    }

    @Override
    public void onPause() {
        adapter.viewPager.setCanSelect(true);

        if (adapter.listener != null) {
            adapter.listener.onPlayPause();
        }
    }

    @Override
    public void onStart() {
        adapter.updateLoading(holder, true);
    }

    @Override
    public void onStop() {
        // A stop is also sent to the remote device on its own thread; then the same reset sequence
        // as onReset and onError runs.
        if (adapter.remote != null) {
            Thread th = new Thread(new StopRemoteTask(this));
            th.start();
        }

        if (adapter.listener != null) {
            adapter.listener.onStop();
        }

        adapter.viewPager.setCanSelect(true);

        adapter.updateLoading(holder, false);

        if (adapter.listener != null) {
            adapter.listener.onPlayPause();
            adapter.listener.onPlayProgress(holder.item, 0);
        }

        adapter.configurePlayer(holder.item, holder.videoView);
    }
}
