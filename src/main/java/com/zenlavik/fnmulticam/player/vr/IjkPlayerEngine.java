/*
 * Adapts a VideoView to the PlayerBase contract and to Android's
 * MediaController.MediaPlayerControl, so both the app's player code and a stock media controller
 * can drive the same view. createView builds the view and must run first: until then the methods
 * that touch the view do nothing or return 0, false or null. Events from the view come back
 * through one VideoViewListener and go to the PlayerListener given to createView. Projection,
 * overlay, layout and VR requests return false, because this engine only plays flat video.
 */
package com.zenlavik.fnmulticam.player.vr;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.MediaController;

import app.pose.MotionInput;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.player.PlayerBase;
import player.view.VideoView;
import player.view.VideoViewListener;

public class IjkPlayerEngine extends PlayerBase implements MediaController.MediaPlayerControl {

  /**
   * Live flag of this engine, passed to its video view.
   */
  private boolean isLive;

  private VideoView videoView;

  /**
   * Nothing in the class changes these flags, so a MediaController sees pausing allowed and
   * seeking in both directions disallowed.
   */
  private boolean canPauseFlag = true;
  private boolean canSeekBackwardFlag;
  private boolean canSeekForwardFlag;
  private PlayerListener listener;


  /**
   * The context is not kept; the view is built from the one passed to createView.
   */
  public IjkPlayerEngine(Context context, boolean isLive) {
    this.isLive = isLive;
  }

  @Override
  public View createView(Context context, PlayerListener listener) {
    this.listener = listener;

    // Each call builds a fresh view that replaces the stored one and gets the live flag fixed in
    // the constructor.
    videoView = new VideoView( context, isLive );
    videoView.setOnFNVideoViewListener( videoViewListener );

    return videoView;
  }

  @Override
  public void release() {
    if(videoView != null) {
      videoView.destroy();
    }
  }

  /**
   * This overload comes from PlayerBase; the int overload further down comes from
   * MediaPlayerControl, and both forward to the view.
   */
  @Override
  public void seekTo(long msec) {
    if(videoView != null) {
      videoView.seekTo(msec);
    }
  }

  /**
   * "tcp" selects mode 1 and any other string selects 0. The protocol must be non-null once a view
   * exists, because equals is called on it.
   */
  public void setProtocol(String protocol) {
    if (videoView != null) {
      int isRtsp = protocol.equals("tcp")? 1 : 0;
      videoView.setRtspMode(isRtsp);
    }
  }
  @Override
  public void setParameter(final String path, final String protocol) {
    if(videoView != null) {
      // post queues the work on the view's thread, so the RTSP mode is always set before playFile
      // starts the path. Unlike setProtocol, a null protocol is accepted here and gives mode 0.
      videoView.post(new Runnable() {
        @Override
        public void run() {

          videoView.setRtspMode(protocol != null && protocol.equals("tcp") ? 1 : 0);
          videoView.playFile(path);
        }
      });
    }
  }

  /**
   * This engine has no VR library, so this method and the similar ones below report failure
   * without doing anything.
   */
  @Override
  public boolean enableOverlay(Activity activity) {
    return false;
  }

  @Override
  public boolean setOverlayMode(Activity activity, int mode) {
    return false;
  }

  @Override
  public boolean setDisplayMode(Activity activity, int pos, int mode) {
    return false;
  }

  @Override
  public boolean setVrListener(MotionInput.PlayerEvent listener) {
    return false;
  }

  @Override
  public boolean setMuted(boolean mute) {
    if(videoView != null) {
      videoView.setMirror(mute);
      return true;
    }

    return false;
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public boolean checkPermission(Activity activity, int layout, int displayMode) {
    return false;
  }

  @Override
  public boolean enableSplit(Activity activity, int layout, int displayMode) {
    return false;
  }

  @Override
  public boolean setLayout(Activity activity, int layout, int displayMode) {
    return false;
  }

  @Override
  public boolean showControls(Activity activity, int pos, int mode) {
    return false;
  }

  @Override
  public boolean hideControls(Activity activity, int pos, int mode) {
    return false;
  }

  @Override
  public boolean setScreenMode(Activity activity, int mode) {
    return false;
  }


  @Override
  public boolean isLandscape(Activity activity) {
    return false;
  }

  @Override
  public void pause() {
    if(videoView != null) {
      videoView.pause();
    }
  }

  @Override
  public void stop() {
    if(videoView != null) {
      videoView.stop();
    }
  }

  @Override
  public void start() {
    if(videoView != null) {
      videoView.start();
    }
  }

  @Override
  public void onDestroy() {
    if(videoView != null) {
      videoView.play();
    }
  }

  @Override
  public byte[] captureFrame() {
    if(videoView != null) {
      return videoView.captureFrame();
    }

    return null;
  }

  @Override
  public int getDuration() {
    return videoView == null? 0 : videoView.getDuration();
  }

  @Override
  public int getCurrentPosition() {
    return videoView == null? 0 : videoView.getCurrentPosition();
  }

  @Override
  public boolean canPause() {
    return canPauseFlag;
  }

  @Override
  public boolean canSeekBackward() {
    return canSeekBackwardFlag;
  }

  @Override
  public boolean canSeekForward() {
    return canSeekForwardFlag;
  }

  @Override
  public boolean isPlaying() {
    return videoView != null && videoView.isPlaying();
  }

  @Override
  public void seekTo(int msec) {
    if(videoView != null) {
      videoView.seekTo(msec);
    }
  }

  @Override
  public int getAudioSessionId() {
    return 0;
  }

  @Override
  public int getBufferPercentage() {
    return videoView != null? videoView.getBufferPercentage() : 0;
  }

  /**
   * Uses the listener stored by createView. Completion, progress, error and rendering start reach
   * it on the caller's thread, while pause and stop are handed to the main thread.
   */
  private VideoViewListener videoViewListener = new VideoViewListener() {
    @Override
    public void onCompletion(VideoView view) {
      listener.onComplete();
    }

    @Override
    public void onProgress(VideoView view, long progress, long duration) {
      listener.onTimeUpdate(progress, duration);
    }

    @Override
    public void onFpsChanged(VideoView view, boolean valid, float fps) {
    }

    @Override
    public void onPause(VideoView view) {
      AppContext.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          listener.onPause();
        }
      });
    }

    @Override
    public void onStop(VideoView view) {
      AppContext.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          listener.onStop();
        }
      });
    }

    @Override
    public void onError(VideoView view) {
      listener.onError();
    }

    @Override
    public void onRenderingStart(VideoView view) {
      // The dewarp mode reported on first render is always DEWARP_NORMAL_INDEX, since this engine
      // does not inspect the frame size.
      listener.onProgress(DEWARP_NORMAL_INDEX);
    }
  };
}
