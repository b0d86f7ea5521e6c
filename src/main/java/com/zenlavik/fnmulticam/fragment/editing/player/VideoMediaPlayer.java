/*
 * Plays one video file into a TextureView centered in this FrameLayout and sends playback events
 * to the listener given at construction. Nothing is prepared until the texture's Surface exists:
 * setDataSource either prepares at once or marks the source pending, and onSurfaceTextureAvailable
 * then prepares it. Each video size report goes through a main-looper handler to fitSurface, which
 * sizes the texture and passes that size to onProgress. On completion the MediaPlayer is replaced
 * and prepared again with the same source, mute state and Surface.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

import app.device.net.Logger;

public class VideoMediaPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {

	/**
	 * onProgress carries the fitted texture size in pixels, not a playback position.
	 */
	public interface VideoMediaPlayerListener {

		public void onStarted();

		public void onStopped();

		public void onPaused();

		public void onError();

		public void onCompletion();

		public void onProgress(int width, int height);
	}

	private MediaPlayer mediaPlayer;
	private TextureView textureView;
	private Surface surface;
	private String dataSource;
	/**
	 * Position in milliseconds for the next prepare; seekTo updates it even before a Surface
	 * exists.
	 */
	private int startPosition;

	private VideoMediaPlayerListener listener;

	private int videoWidth;
	private int videoHeight;
	/**
	 * Set when a source arrives before the Surface, so onSurfaceTextureAvailable knows to prepare
	 * it.
	 */
	private boolean pendingSource = false;
	private boolean mute = false;

	public VideoMediaPlayer(Context context, VideoMediaPlayerListener listener) {
		super(context);
		initViews(context);
		this.listener = listener;
	}

	private void initViews(final Context context) {
		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(this);
		mediaPlayer = new MediaPlayer();
		addView(textureView);
	}

	// Resizes the texture on the main thread once the video size is known
	private Handler sizeHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				fitSurface();
			}
		}
	};

	/**
	 * Portrait video (height greater than width) is scaled to the view height, and anything else
	 * to the view width, keeping the aspect ratio; for example 1920x1080 in a 1080-wide view gives
	 * ratio 0.5625, so 1080x607.
	 */
	private void fitSurface() {
		int width = 0;
		int height = 0;
		if (mediaPlayer == null || videoWidth == 0 || videoHeight == 0) {
			return;
		}
		if (videoWidth > videoHeight) {
			if (videoHeight > videoWidth) {
				float ratio = (float) getHeight() / (float) videoHeight;

				width = (int) (ratio * (float) videoWidth);
				height = (int) (ratio * (float) videoHeight);
			} else {
				float ratio = (float) getWidth() / (float) videoWidth;

				width = (int) (ratio * (float) videoWidth);
				height = (int) (ratio * (float) videoHeight);
			}
		} else {
			if (videoHeight > videoWidth) {
				float ratio = (float) getHeight() / (float) videoHeight;

				width = (int) (ratio * (float) videoWidth);
				height = (int) (ratio * (float) videoHeight);
			} else {
				float ratio = (float) getWidth() / (float) videoWidth;

				width = (int) (ratio * (float) videoWidth);
				height = (int) (ratio * (float) videoHeight);
			}
		}
		Logger.debug("FNVideoMediaPlayer", "fitSurface Width : " + width);
		Logger.debug("FNVideoMediaPlayer", "fitSurface Height : " + height);
		textureView.setLayoutParams(new FrameLayout.LayoutParams(width,
				height, Gravity.CENTER));

		listener.onProgress(width, height);

	}

	/**
	 * A null source is ignored; on IOException the player is released, set to null and onError is
	 * reported.
	 */
	private void prepare() {
		if (dataSource == null) {
			return;
		}
		try {

			mediaPlayer.setDataSource(dataSource);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepare();
			mediaPlayer
					.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

						@Override
						public void onVideoSizeChanged(MediaPlayer mp,
								int width, int height) {
							videoWidth = width;
							videoHeight = height;
							sizeHandler.sendEmptyMessage(0);

						}
					});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Leaves the player paused at startPosition, so play() only needs start().
					mediaPlayer.seekTo(startPosition);
					mediaPlayer.start();
					mediaPlayer.pause();
				}
			});
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {

							// The finished player is swapped for a fresh one, so the mute volume
							// and Surface must be applied again before prepare.
							mediaPlayer.release();
							mediaPlayer = new MediaPlayer();
							setMute(mute);
							mediaPlayer.setSurface(surface);
							prepare();
							listener.onCompletion();

						}
					});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mediaPlayer.release();
					mediaPlayer = null;
					listener.onError();
					return false;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			listener.onError();
		}
	}

	public void seekTo(int position) {
		// Stored first so that a later prepare seeks here when there is no Surface yet.
		startPosition = position;
		if (null == surface) {
			return;
		}
		mediaPlayer.seekTo(position);
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void pause() {
		// Without a Surface, pause and play do nothing and send no callback.
		if (null == surface) {
			return;
		}
		mediaPlayer.pause();
		listener.onPaused();
	}

	public void play() {
		if (null == surface) {
			return;
		}
		mediaPlayer.start();
		listener.onStarted();
	}

	public void release() {
		if (null != mediaPlayer) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public boolean getMute() {
		return mute;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
			int width, int height) {
		surface = new Surface(surfaceTexture);
		mediaPlayer.setSurface(surface);
		// The flag is cleared, so a later recreation of the surface does not prepare the same
		// source again.
		if (pendingSource) {
			pendingSource = false;
			prepare();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// A null Surface makes play, pause and seekTo return early until a new texture is
		// available; onStopped is sent only if playback was running.
		surface = null;
		if (null != mediaPlayer) {
			mediaPlayer.setSurface(null);
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				listener.onStopped();
			}
		}
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
			int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	public void setDataSource(String path) {
		if (path == null) {
			return;
		}
		dataSource = path;
		// With a Surface present the player is reset, given the Surface again and prepared at
		// once; otherwise preparing waits for onSurfaceTextureAvailable.
		if (null != surface) {
			pendingSource = false;
			mediaPlayer.reset();
			mediaPlayer.setSurface(surface);
			prepare();
		} else {

			pendingSource = true;
		}
	}

	public void setMute(boolean b) {
		mute = b;
		if (mute) {
			mediaPlayer.setVolume(0, 0);
		} else {
			AudioManager audioManager = (AudioManager) getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			// Volume is the current music stream level divided by 10, so a stream volume of 7
			// gives 0.7 on both channels.
			mediaPlayer.setVolume(
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10.0F,
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10.0F);
		}
	}
}
