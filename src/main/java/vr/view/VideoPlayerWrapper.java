/*
 * Wraps one IjkMediaPlayer for low-latency stream playback. init creates and configures the
 * player, then setDataSource and prepare begin asynchronous preparation, and onPrepared starts
 * playback at once. A private status value follows the player's lifecycle and gates prepare,
 * start, pause, stop and seekTo, so a call made in the wrong state is ignored. A main-looper
 * Handler polls playback progress (message 0) and, when enabled, video output fps (message 1);
 * pause, stop and completion cancel these polls. Events reach a single PlayerEventListener, and
 * the prepared event is also passed on to an optional external listener.
 */
package vr.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import app.logging.AppLog;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Wrapper that prepares and controls a media player instance.
 */
public class VideoPlayerWrapper implements IMediaPlayer.OnPreparedListener {
	/**
	 * Counts consecutive fps samples at or below hudRefFps; because it is static, every wrapper
	 * instance shares it.
	 */
	private static int hudCount = 0;
	/**
	 * Number of consecutive low samples needed before onFpsChanged(true, ...) fires; zero or less
	 * turns the check off.
	 */
	private static int hudNum = 3;
	/**
	 * Delay in milliseconds between fps samples (message 1).
	 */
	private static int hudCheckIntervalMs = 500;
	/**
	 * Low-fps threshold; with 0, a sample counts as low only when the output fps is 0 or less.
	 */
	private static int hudRefFps = 0;

	private String tag = "MediaPlayerWrapper";
	private PlayerEventListener callback;

	/* status 见 @{AliMediaPlayer} */
	private int status = AliMediaPlayer.MEDIA_IDLE;
	/**
	 * Read only in applyOptions, which runs only when init creates a new player, so it must be set
	 * before that point; 1 selects TCP for RTSP.
	 */
	private int streamType = 0;
	/**
	 * Like streamType, this only takes effect when init creates the player.
	 */
	private String liveOutputUrl = null;
	/**
	 * Filter id returned by setMirror, kept so the same filter can be removed later; 0 until
	 * mirroring is first enabled.
	 */
	private int mirrorFilterId = 0;
	/**
	 * Checked when start schedules message 1, so it must be set before start for fps polling to
	 * begin.
	 */
	private boolean openVideoFpsCheck = false;

	/**
	 * Null before init and after release or completion.
	 */
	protected IMediaPlayer player;
	private IMediaPlayer.OnPreparedListener preparedListener;
	private IMediaPlayer.OnInfoListener infoListener;

	/**
	 * Runs on the main looper, so progress and fps callbacks arrive on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {//查询onProgress事件
					// Reads the field once, so the null check and the calls below use the same
					// player.
					IMediaPlayer player1 = player;
					if (player1 == null) {
						return;
					}
					// When the player is not playing, nothing is rescheduled and polling stops;
					// startPlayer must post message 0 again.
					if (player1.isPlaying()) {
						long position = player1.getCurrentPosition();
						long duration = player1.getDuration();
						// A position more than a second past a known duration counts as finished:
						// duration 60000 with position 61001 reports completion and ends polling.
						// Duration 0 or less (live) never triggers this.
						if (duration > 0 && position > duration + 1000) {
							if (callback != null) {
								callback.onCompletion();
							}
						} else {
							if (callback != null) {
								callback.onProgress(position, duration);
							}
							// Aligns the next poll to the next whole second: at position 12300 the
							// delay is 700 ms.
							sendEmptyMessageDelayed(0, 1000 - (position % 1000));
						}
					}
				}
				break;
				case 1: {//查询视频fps数值
					// Reschedules whether or not checkVideoFps did any work, so the loop runs
					// until message 1 is removed.
					checkVideoFps();
					sendEmptyMessageDelayed(1, hudCheckIntervalMs);
				}
				break;
				default:
					break;
			}
		}
	};

	/**
	 * Passes every info event to infoListener first, then logs it; only video rendering start
	 * reaches the callback.
	 */
	private IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			if (infoListener != null) {
				infoListener.onInfo(mp, what, extra);
			}

			switch (what) {
				case IjkMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
					AppLog.debug(tag, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
					break;
				case IjkMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
					AppLog.debug(tag, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
					break;
				case IjkMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
					AppLog.debug(tag, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
					break;
				case IjkMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
					AppLog.debug(tag, "MEDIA_INFO_AUDIO_RENDERING_START:");
					break;
				case IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					AppLog.debug(tag, "MEDIA_INFO_VIDEO_RENDERING_START: "
							+ "width = " + player.getVideoWidth() + ", height = " + player.getVideoHeight());
					if (callback != null) {
						callback.onRenderingStart();
					}
					break;
				case IjkMediaPlayer.MEDIA_INFO_BUFFERING_START:
					AppLog.debug(tag, "MEDIA_INFO_BUFFERING_START:");
					break;
				case IjkMediaPlayer.MEDIA_INFO_BUFFERING_END:
					AppLog.debug(tag, "MEDIA_INFO_BUFFERING_END:");
					break;
				case IjkMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
					AppLog.debug(tag, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
					break;
				case IjkMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
					AppLog.debug(tag, "MEDIA_INFO_BAD_INTERLEAVING:");
					break;
				case IjkMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
					AppLog.debug(tag, "MEDIA_INFO_NOT_SEEKABLE:");
					break;
				case IjkMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
					AppLog.debug(tag, "MEDIA_INFO_METADATA_UPDATE:");
					break;
				case IjkMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
					AppLog.debug(tag, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
					break;
				default:
					break;
			}
			return true;
		}
	};

	/**
	 * Once status is ERROR, isPrepared is false, so seekTo and isPlaying do nothing, and prepare
	 * stays blocked until init resets status to IDLE.
	 */
	private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			AppLog.debug(tag, "Error: " + what + "," + extra);
			status = AliMediaPlayer.MEDIA_ERROR;
			if (callback != null) {
				AppLog.debug(tag, "onFNVideoViewListener Error: " + what + "," + extra);
				callback.onError();
			}
			return true;
		}
	};

	/**
	 * Releases and drops the player entirely, so init must run again before the next playback; the
	 * null guard makes this a no-op after release.
	 */
	private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer mp) {
			if (player != null) {
				handler.removeMessages(0);
				player.stop();
				player.release();
				player = null;
				status = AliMediaPlayer.MEDIA_IDLE;

				if (openVideoFpsCheck) {
					handler.removeMessages(1);
				}

				if (callback != null) {
					callback.onCompletion();
				}
			}
		}
	};

	/**
	 * Status resets on every call, but a player and its options are created only when none exists;
	 * calling init again with a live player updates streamType and liveOutputUrl without
	 * reapplying them.
	 */
	public void init(int streamType, String liveOutputUrl) {
		AppLog.debug(tag,"init() ");
		this.streamType = streamType;
		this.liveOutputUrl = liveOutputUrl;
		status = AliMediaPlayer.MEDIA_IDLE;

		if (player == null) {
			AppLog.debug(tag,"init(): create player ");
			player = new IjkMediaPlayer();

			player.setLogEnabled(true);
			// Routes preparation to onPrepared in this class, which starts playback.
			player.setOnPreparedListener(this);
			player.setOnErrorListener(errorListener);
			player.setOnInfoListener(internalInfoListener);
			player.setOnCompletionListener(completionListener);

			applyOptions();
		}
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	/**
	 * Applies the low-latency option set; the instanceof check always passes for the player that
	 * init creates.
	 */
	private void applyOptions() {
		if (player instanceof IjkMediaPlayer) {
			IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) player;

			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30L);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);

			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
			// 快速化播放器，降低延迟
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1);

			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);// 无限读
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10 * 1000 * 1000L); // us(微秒)，10s连接超时
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1L);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 200L);

			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);

			// 每处理一个packet之后刷新io上下文
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);
			// 播放缓冲区的最小帧数
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);
			// 关闭buffer功能
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");

			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L);

			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1L);// 允许精准seek

			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0L);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 3L);

			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0L);
			ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5L);

			IjkMediaPlayer.native_setLogLevel(1);

			// RTSP 使用 TCP 传输
			if (streamType == 1) {
				ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
			}

			if (liveOutputUrl != null) {
				//直播输出地址
				ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "live-streaming-output", liveOutputUrl);
			}
		}
	}

	/**
	 * stop runs first so a started or paused player reports onStop; the surface is detached before
	 * release. A second call with no player only clears message 1.
	 */
	public void release() {
		stop();
		handler.removeMessages(1);
		if (player != null) {
			player.setSurface(null);
			player.release();
		}
		player = null;
	}

	/**
	 * Needs init to have created the player first; the path is parsed into a Uri.
	 */
	public void setDataSource(Context ctxContext, String path) throws IOException {
		player.setDataSource(ctxContext, Uri.parse(path));
	}

	/**
	 * Accepts only IDLE or STOPPED; preparation is asynchronous, and onPrepared later moves status
	 * to PREPARED.
	 */
	public void prepare() {
		if (player == null) {
			return;
		}

		if (status == AliMediaPlayer.MEDIA_IDLE || status == AliMediaPlayer.MEDIA_STOPPED) {
			player.prepareAsync();
			/* 当前状态变化到AliMediaPlayer.MEDIA_INITIALIZED */
			status = AliMediaPlayer.MEDIA_INITIALIZED;
		}
	}

	public void setCallback(PlayerEventListener mCallback) {
		this.callback = mCallback;
	}

	public void start() {
		startPlayer();
	}

	/**
	 * Starts the player only from PREPARED or PAUSED, but restarts the polls whenever a player
	 * exists; the progress poll stops on its own if nothing is playing.
	 */
	private void startPlayer() {
		AppLog.debug(tag, "start():mStatus = " + status);
		if (player == null) {
			return;
		}

		if (status == AliMediaPlayer.MEDIA_PREPARED || status == AliMediaPlayer.MEDIA_PAUSED) {
			player.start();
			status = AliMediaPlayer.MEDIA_STARTED;
		}

		// Removing before sending keeps a single progress loop; repeated start calls would
		// otherwise stack loops and poll more often.
		handler.removeMessages(0);
		// 下次触发事件
		handler.sendEmptyMessage(0);
		if (openVideoFpsCheck) {
			handler.removeMessages(1);
			// 下次触发事件
			handler.sendEmptyMessage(1);
		}
	}

	public void pause() {
		pausePlayer();
	}

	/**
	 * Acts only when the player is playing and status is STARTED; in any other state the call is
	 * ignored and onPause is not sent.
	 */
	private void pausePlayer() {
		AppLog.debug(tag, "pause():mStatus = " + status);
		if (player == null) {
			return;
		}

		if (player.isPlaying()) {
			if (status == AliMediaPlayer.MEDIA_STARTED) {
				player.pause();
				status = AliMediaPlayer.MEDIA_PAUSED;
				handler.removeMessages(0);
				if (openVideoFpsCheck) {
					handler.removeMessages(1);
				}

				if (callback != null) {
					callback.onPause();
				}
			}
		}
	}

	/**
	 * Acts only from STARTED or PAUSED; a PREPARED player that never started is left as it is.
	 */
	public void stop() {
		AppLog.debug(tag, "stop():mStatus = " + status);
		if (player == null) {
			return;
		}

		if (status == AliMediaPlayer.MEDIA_STARTED || status == AliMediaPlayer.MEDIA_PAUSED) {
			player.stop();
			status = AliMediaPlayer.MEDIA_STOPPED;
			handler.removeMessages(0);
			if (openVideoFpsCheck) {
				handler.removeMessages(1);
			}

			if (callback != null) {
				callback.onStop();
			}
		}
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		status = AliMediaPlayer.MEDIA_PREPARED;
		startPlayer();
		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}
	}

	/**
	 * True for PREPARED, STARTED, PAUSED and STOPPED.
	 */
	private boolean isPrepared() {
		return (player != null && status != AliMediaPlayer.MEDIA_ERROR && status != AliMediaPlayer.MEDIA_IDLE
				&& status != AliMediaPlayer.MEDIA_INITIALIZED);
	}

	public boolean isPlaying() {
		return isPrepared() && player.isPlaying();
	}

	public void seekTo(long msec) {
		if (isPrepared()) {
			player.seekTo(msec);
		}
	}

	/**
	 * With hudNum 3 and hudRefFps 0, three samples in a row at fps 0 (about 1.5 s at 500 ms) fire
	 * onFpsChanged(true, 0) and reset the count; any higher sample resets the count and reports
	 * false.
	 */
	private void checkVideoFps() {
		IMediaPlayer player1 = player;
		if (player1 == null || !openVideoFpsCheck) {
			return;
		}

		if (hudNum <= 0) {
			return;
		}

		// The cast relies on init having created an IjkMediaPlayer.
		float vfps = ((IjkMediaPlayer) player1).getVideoOutputFramesPerSecond();
		boolean isBlockViewHw = false;
		if (vfps <= hudRefFps) {
			hudCount++;
			if (hudCount >= hudNum) {
				// 连续多次帧率过低，通知回调
				hudCount = 0;
				if (callback != null) {
					callback.onFpsChanged(true, vfps);
				}
				isBlockViewHw = true;
			}
		} else {
			hudCount = 0;

			if (callback != null) {
				callback.onFpsChanged(false, vfps);
			}
		}

		// Logs each sample, not only the ones that trigger an alert.
		Log.w(tag, "checkVideoFps: isBlackView =  " + isBlockViewHw + ", vfps = " + vfps);
	}

	public void setOpenVideoFpsCheck(boolean openVideoFpsCheck) {
		this.openVideoFpsCheck = openVideoFpsCheck;
	}

	/**
	 * Returns false when there is no player; otherwise the library fills the bitmap and reports
	 * the result.
	 */
	public boolean captureFrame(Bitmap bitmap) {
		return player != null ? ((IjkMediaPlayer) player).getCurrentFrame(bitmap) : false;
	}

	public IMediaPlayer getPlayer() {
		return player;
	}

	/**
	 * Enabling stores the new filter id, and disabling removes whichever id was stored last.
	 */
	public void setMirror(boolean mirror) {
		if (player != null) {
			if (mirror) {
				mirrorFilterId = ((IjkMediaPlayer) player).setMirror();
			} else {
				((IjkMediaPlayer) player).removeFilter(mirrorFilterId);
			}
		}
	}

	public void setLiveDecoding(boolean decoding) {
		if (player != null) {
			((IjkMediaPlayer) player).setLiveDecoding(decoding);
		}
	}

	/**
	 * Does nothing before init or after release.
	 */
	public void setMediaCodecEnabled(boolean enabled) {
		IMediaPlayer player1 = player;
		if (player1 != null && player1 instanceof IjkMediaPlayer) {
			((IjkMediaPlayer) player1).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", enabled ? 1 : 0);
		}
	}

	/**
	 * Needs a created player; passes maxSize straight to the max-buffer-size option.
	 */
	public void setMaxBufferSize(int maxSize) {
		((IjkMediaPlayer) player).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", maxSize);
	}

	/**
	 * 播放器状态值
	 */
	private static class AliMediaPlayer {
		/**
		 * Lifecycle values 0 to 5 follow the call order, and -1 marks an error.
		 */
		public static final int MEDIA_IDLE = 0;
		public static final int MEDIA_INITIALIZED = 1;
		public static final int MEDIA_PREPARED = 2;
		public static final int MEDIA_STARTED = 3;
		public static final int MEDIA_PAUSED = 4;
		public static final int MEDIA_STOPPED = 5;
		public static final int MEDIA_ERROR = -1;
	}
}
