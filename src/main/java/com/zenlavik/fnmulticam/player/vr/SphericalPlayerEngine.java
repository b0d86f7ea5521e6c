/*
 * Wraps a VrVideoView behind PlayerBase for spherical video. The constructor fixes the live flag,
 * transport protocol and optional start URL, and createView builds the view from them, attaches
 * the event listener and sets live decoding. Playback calls then forward to the view. Layout,
 * split, control and position requests are turned into integer mode codes by nested branches on
 * layout, dewarp display mode and position. The codes go through switchVrMode (display mode) or
 * applyVrMode (projection mode), and both report false while the view or its VR library is absent.
 * When rendering starts, the frame size decides which dewarp mode is reported to the listener.
 */
package com.zenlavik.fnmulticam.player.vr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import app.device.net.Logger;
import app.pose.MotionInput;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.player.PlayerBase;
import vr.view.PlayerEventListener;
import vr.view.VrVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SphericalPlayerEngine  extends PlayerBase {

  /**
   * Set by the constructor of this instance. createView reads it to configure live decoding.
   */
  private boolean isLive;
  private VrVideoView sdkPlayer;
  private PlayerListener listener;
  /**
   * Both are read only by createView; a null protocol counts as not "tcp", and a null or empty url
   * selects the constructor without a start URL.
   */
  private String protocol = null;
  private String url = null;

  public SphericalPlayerEngine(Context context, boolean isLive, String protocol, String url) {
    this.isLive = isLive;
    this.protocol = protocol;
    this.url = url;
  }

  @Override
  public View createView(Context context, PlayerListener listener) {
    Logger.info("FN360Player", "initView(): isLive = " + isLive );

    this.listener = listener;

    if(url != null && url.length() > 0) {
      // "tcp" maps to transport 1 and anything else, null included, to 0.
      sdkPlayer = new VrVideoView(context, (protocol != null && protocol.equals("tcp")) ? 1 : 0, url);
    } else {
      sdkPlayer = new VrVideoView(context, (protocol != null && protocol.equals("tcp")) ? 1 : 0);
    }

    sdkPlayer.setOnFN360PlayerListener(sdkListener);
    sdkPlayer.setLiveDecoding(isLive);
    return sdkPlayer;
  }

  @Override
  public void stop() {
    Logger.info("FN360Player", "stop()");

    if(sdkPlayer != null) {
      sdkPlayer.stop();
    }
  }

  @Override
  public void pause() {
    Logger.info("FN360Player", "pause()");

    if(sdkPlayer != null) {
      sdkPlayer.pause();
    }
  }

  @Override
  public void seekTo(long pos) {
    Logger.info("FN360Player", "seek() : " + pos);

    if(sdkPlayer != null) {
      sdkPlayer.seekTo(pos);
    }
  }

  @Override
  public boolean isPlaying() {
    return sdkPlayer != null && sdkPlayer.isPlaying();
  }

  @Override
  public void release() {
    Logger.info("FN360Player", "destroy()");

    if(sdkPlayer != null) {
      sdkPlayer.release();
    }
  }

  @Override
  public void onDestroy() {
    Logger.info("FN360Player", "play() :  isLive =  " + isLive );

    if(sdkPlayer != null) {
      sdkPlayer.resume();
    }
  }

  @Override
  public void setParameter(String url, String protocol) {
    Logger.info("FN360Player", "play():  path = " + url +
        ", isLive = " + isLive );

    if (url == null) {
      return;
    }

    File file = new File(url);

    if (file.exists()) {
      url = Uri.fromFile(file).toString();
    }

    if(sdkPlayer != null) {
      sdkPlayer.loadVideo(Uri.parse(url));
    }
  }

  @Override
  public boolean enableOverlay(Activity activity) {
    // Switches the display mode with code 103.
    return switchVrMode(activity, 103);
  }

  @Override
  public boolean setOverlayMode(Activity activity, int mode) {
    // Returns true whenever the VR library exists, even when the requested mode was replaced by
    // the fallback.
    if(sdkPlayer != null && sdkPlayer.getVRLibrary() != null) {

      // Without motion support the control mode falls back to 2
      if(sdkPlayer.getMotionSupport()) {
        sdkPlayer.getVRLibrary().switchInteractiveMode(activity, mode);
      } else {
        sdkPlayer.getVRLibrary().switchInteractiveMode(activity, 2);
      }

      return true;
    }

    return false;
  }

  @Override
  public boolean setDisplayMode(Activity activity, int pos, int mode) {
    // DEWARP_HALF_INDEX and DEWARP_FULL_INDEX share the dewarp codes; every other display mode,
    // such as DEWARP_SINGLE_FISHEYES_INDEX, uses the normal ones.
    if (mode == DEWARP_HALF_INDEX || mode == DEWARP_FULL_INDEX ) {
      return setDewarpDisplayMode( activity, pos );
    } else {
      return setNormalDisplayMode( activity, pos );
    }
  }

  @Override
  public boolean setVrListener(MotionInput.PlayerEvent listener) {
    if(sdkPlayer != null && sdkPlayer.getVRLibrary() != null) {
      sdkPlayer.getVRLibrary().setEventListener(listener);
      return true;
    }

    return false;
  }

  @Override
  public boolean setMuted(boolean mute) {
    if(sdkPlayer != null) {
      sdkPlayer.setMirror(mute);
      return true;
    }

    return false;
  }

  @Override
  public boolean isReady() {
    // Reports the view's motion support, so it is false before createView.
    if(sdkPlayer != null) {
      return sdkPlayer.getMotionSupport();
    }

    return false;
  }

  @Override
  public boolean checkPermission(Activity activity, int layout, int displayMode) {
    // The codes equal the SETTINGS_BOTTOM_INDEX branch of the helpers below. Ball layout takes the
    // display-mode code and 360 VR layout takes the hide-controls code, so DEWARP_FULL_INDEX with
    // MODE_360_VR_INDEX gives 223, the same as hideControlsFull for the bottom position. An
    // unknown layout returns false without touching the view.
    if( displayMode == DEWARP_HALF_INDEX ) {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 220 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 218 );

      } else {
        return false;
      }

    } else if ( displayMode == DEWARP_FULL_INDEX ) {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 220 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 223 );

      } else {
        return false;
      }

    } else {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 214 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 205 );

      } else {
        return false;
      }
    }
  }

  @Override
  public boolean enableSplit(Activity activity, int layout, int displayMode) {
    // Same scheme as checkPermission, but matching the SETTINGS_FRONT_INDEX branch: ball gives 219
    // for either dewarp mode, and 360 VR gives 217 (half), 222 (full) or 212 (normal).
    if( displayMode == DEWARP_HALF_INDEX ) {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 219 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 217 );

      } else {
        return false;
      }

    } else if ( displayMode == DEWARP_FULL_INDEX ) {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 219 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 222 );

      } else {
        return false;
      }

    } else {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 215 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 212 );

      } else {
        return false;
      }
    }
  }


  @Override
  public boolean setLayout(Activity activity, int layout, int displayMode) {
    // Same scheme again, matching the SETTINGS_UPPER_INDEX branch: ball gives 221 for either
    // dewarp mode or 213 otherwise, and 360 VR gives 201, 224 or 203.
    if ( displayMode == DEWARP_HALF_INDEX ) {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 221 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 201 );

      } else {
        return false;
      }

    } else if ( displayMode == DEWARP_FULL_INDEX ) {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 221 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 224 );

      } else {
        return false;
      }

    } else {
      if ( layout == MODE_BALL_INDEX ) {
        return applyVrMode(activity, 213 );

      } else if ( layout == MODE_360_VR_INDEX ) {
        return applyVrMode(activity, 203 );

      } else {
        return false;
      }
    }
  }

  @Override
  public boolean showControls(Activity activity, int pos, int mode) {
    // Mode 0, 1 or 2 applies projection code 209, 207 or 208, and other values skip it. The result
    // of that call is ignored, so the return value comes only from setScreenMode with 101.
    if (mode == 0) {
      applyVrMode(activity, 209);
    } else if (mode == 1) {
      applyVrMode(activity, 207);
    } else if (mode == 2) {
      applyVrMode(activity, 208);
    }

    return setScreenMode(activity, 101);
  }

  @Override
  public boolean hideControls(Activity activity, int pos, int mode) {
    if (mode == DEWARP_HALF_INDEX) {
      return hideControlsHalf(activity, pos);
    } else if (mode == DEWARP_FULL_INDEX) {
      return hideControlsFull( activity, pos );
    } else {
      return hideControlsNormal( activity, pos );
    }
  }

  @Override
  public boolean setScreenMode(Activity activity, int mode) {
    // SETTINGS_VR_INDEX selects display code 102, and any other value selects 101.
    if( mode == SETTINGS_VR_INDEX ) {
      return switchVrMode(activity, 102);
    } else {
      return switchVrMode( activity, 101 );
    }
  }


  @Override
  public boolean isLandscape(Activity activity) {
    return applyVrMode( activity, 225 );
  }


  /**
   * Each position helper maps bottom, upper and front to one code and returns false for any other
   * position without touching the view; this one serves both half and full dewarp.
   */
  private boolean setDewarpDisplayMode( Activity activity, int pos ) {
    int vrMode;

    if (pos == SETTINGS_BOTTOM_INDEX) {
      vrMode = 220;
    } else if (pos == SETTINGS_UPPER_INDEX) {
      vrMode = 221;
    } else if (pos == SETTINGS_FRONT_INDEX) {
      vrMode = 219;
    } else {
      return false;
    }

    return applyVrMode( activity, vrMode );
  }

  private boolean hideControlsFull( Activity activity, int pos ) {
    int vrMode;

    if (pos == SETTINGS_BOTTOM_INDEX) {
      vrMode = 223;
    } else if (pos == SETTINGS_UPPER_INDEX) {
      vrMode = 224;
    } else if (pos == SETTINGS_FRONT_INDEX) {
      vrMode = 222;
    } else {
      return false;
    }

    return applyVrMode( activity, vrMode );
  }

  private boolean hideControlsHalf( Activity activity, int pos ) {
    int vrMode;

    if (pos == SETTINGS_BOTTOM_INDEX) {
      vrMode = 218;
    } else if (pos == SETTINGS_UPPER_INDEX) {
      vrMode = 201;
    } else if (pos == SETTINGS_FRONT_INDEX) {
      vrMode = 217;
    } else {
      return false;
    }

    return applyVrMode( activity, vrMode );
  }

  private boolean setNormalDisplayMode( Activity activity, int pos ) {
    int vrMode;

    if (pos == SETTINGS_BOTTOM_INDEX) {
      vrMode = 214;
    } else if (pos == SETTINGS_UPPER_INDEX) {
      vrMode = 213;
    } else if (pos == SETTINGS_FRONT_INDEX) {
      vrMode = 215;
    } else {
      return false;
    }

    return applyVrMode( activity, vrMode );
  }

  private boolean hideControlsNormal( Activity activity, int pos ) {
    int vrMode;

    if (pos == SETTINGS_BOTTOM_INDEX) {
      vrMode = 205;
    } else if (pos == SETTINGS_UPPER_INDEX) {
      vrMode = 203;
    } else if (pos == SETTINGS_FRONT_INDEX) {
      vrMode = 212;
    } else {
      return false;
    }

    return applyVrMode( activity, vrMode );
  }

  /**
   * The two helpers differ only in the VR library call: this one changes the display mode, and
   * applyVrMode below changes the projection mode.
   */
  private boolean switchVrMode( Activity activity, int mode ) {
    if(sdkPlayer != null && sdkPlayer.getVRLibrary() != null) {
      sdkPlayer.getVRLibrary().switchDisplayMode(activity, mode);
      return true;
    }

    return false;
  }

  private boolean applyVrMode( Activity activity, int mode ) {
    if(sdkPlayer != null && sdkPlayer.getVRLibrary() != null) {
      sdkPlayer.getVRLibrary().switchProjectionMode(activity, mode);
      return true;
    }

    return false;
  }


  /**
   * Uses the listener stored by createView. Pause and stop are moved to the main thread, and the
   * other events reach it on the caller's thread.
   */
  private PlayerEventListener sdkListener = new PlayerEventListener() {

    @Override
    public void onCompletion() {
      listener.onComplete();
    }

    @Override
    public void onProgress(long progress, long duration) {
      listener.onTimeUpdate(progress, duration);
    }

    @Override
    public void onFpsChanged(boolean valid, float fps) {

    }

    @Override
    public void onRenderingStart() {
      // Without a view, MODE_NORMAL_INDEX is reported instead of a size-based mode.
      int vrMode = PlayerBase.MODE_NORMAL_INDEX;

      if (sdkPlayer != null) {
        int width = sdkPlayer.getVideoWidth();
        int height = sdkPlayer.getVideoHeight();
        vrMode = detectVrMode(width, height);
      }

      listener.onProgress(vrMode);
    }

    @Override
    public void onError() {
      listener.onError();
    }

    @Override
    public void onPause() {
      AppContext.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          listener.onPause();
        }
      });
    }

    @Override
    public void onStop() {
      AppContext.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          listener.onStop();
        }
      });
    }
  };




  /**
   * For example, 1440x1440 gives DEWARP_SINGLE_FISHEYES_INDEX, 1920x960 (width twice height,
   * within 1920x1080) gives DEWARP_HALF_INDEX, 3840x1920 gives DEWARP_FULL_INDEX, and 1920x1080 or
   * any zero size stays DEWARP_NORMAL_INDEX.
   */
  private int detectVrMode(int width, int height) {

    int mode = DEWARP_NORMAL_INDEX;

    if (width > 0 && height > 0) {
      if ( width == height ) {
        mode = DEWARP_SINGLE_FISHEYES_INDEX;
      } else if (width == height * 2) {
        if (width <= 1920 && height <= 1080) {
          mode = DEWARP_HALF_INDEX;
        } else {
          mode = DEWARP_FULL_INDEX;
        }
      }
    }

    Logger.info("FN360Player", "detectVRMode(): VR Mode = " + mode +
        ", width = " + width + ", height = " + height);

    return mode;
  }

  @Override
  public byte[] captureFrame() {

    if(sdkPlayer != null) {
      int w = sdkPlayer.getVideoWidth();
      int h = sdkPlayer.getVideoHeight();
      byte[] snapData = null;

      // An unknown size, no view or a failed snapshot each yield an empty array rather than null.
      // The ARGB_8888 bitmap takes 4 bytes per pixel, so a 1920x960 frame allocates 7,372,800
      // bytes per call before JPEG compression at quality 100.
      if (w > 0 && h > 0) {
        Bitmap snapBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        boolean snap = sdkPlayer.takeSnapshot(snapBitmap);

        if( snap ) {
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          snapBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
          snapData = stream.toByteArray();
        }
      }

      return snapData != null? snapData : new byte[0];
    }

    return new byte[0];
  }

}
