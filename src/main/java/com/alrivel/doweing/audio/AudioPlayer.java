/*
 * Lazily created singleton that holds at most one MediaPlayer and one MediaRecorder, each with its
 * own callback. play() builds a new MediaPlayer per call and prepares it asynchronously; its
 * listeners compare against the current player field, so events of a replaced player are dropped.
 * Progress and recording seconds come from two Runnables re-posted on a main-looper Handler and
 * removed whenever the player or recorder is released. Only getInstance is synchronized; the other
 * state is read and written without locks.
 */
package com.alrivel.doweing.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * The app's one voice player and recorder: plays a voice message, a pin's audio or an audio guide
 * from a file or a URL, and records voice messages, one at a time. A new play stops the previous
 * one, which is then told onStop.
 */
public class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private static AudioPlayer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioCallback playCallback;
    /**
     * True from prepareAsync until onPrepared; position, duration, seek and pause are skipped
     * meanwhile.
     */
    private boolean preparing = false;
    /**
     * Set only by pause(); isPlaying() reports false while it is true, and the progress ticker
     * keeps running but sends nothing.
     */
    private boolean paused = false;

    private MediaRecorder recorder;
    private AudioPlayerListener recordListener;
    private String recordFile;
    /**
     * Counted by the ticker, not read from the recorder, so it holds whole seconds since start():
     * 1 after about one second.
     */
    private int recordSeconds;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Plays a file path or URL; null or a source that cannot be opened reports onError.
     */
    public void play(String source, final AudioCallback callback) {
        // Ends the previous playback first, so its callback gets onStop before this source is
        // opened.
        stop();
        playCallback = callback;
        // A null source fails at once: onError comes without any MediaPlayer being created, and
        // playCallback is cleared again.
        if (source == null) {
            playCallback = null;
            if (callback != null) callback.onError(this);
            return;
        }
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Only the current player may act; a MediaPlayer replaced by a later play() or
                // already released is ignored.
                if (player != mp) return;
                preparing = false;
                mp.start();
                if (callback != null) callback.onStart(AudioPlayer.this);
                // The first progress tick comes 200 ms after the start.
                handler.postDelayed(progressTicker, 200);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (player != mp) return;
                // Released before onComplete, so player and playCallback are already cleared and a
                // play() inside the callback sends no onStop for this one.
                release(mp);
                if (callback != null) callback.onComplete(AudioPlayer.this);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                if (player != mp) return true;
                release(mp);
                if (callback != null) callback.onError(AudioPlayer.this);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        try {
            mp.setDataSource(source);
            // If setDataSource or prepareAsync throws, release() in the catch resets this flag
            // along with the other fields.
            preparing = true;
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "play " + source, e);
            release(mp);
            if (callback != null) callback.onError(this);
        }
    }

    /**
     * Stops the playback, if any, and tells its callback onStop.
     */
    public void stop() {
        MediaPlayer mp = player;
        if (mp == null) return;
        // Taken before release(), which clears playCallback.
        AudioCallback callback = playCallback;
        try {
            // While prepareAsync is still running nothing has started; an IllegalStateException
            // from a player in a wrong state is logged and the player is released anyway.
            if (!preparing) mp.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop", e);
        }
        release(mp);
        if (callback != null) callback.onStop(this);
    }

    public void pause() {
        // Only a started, unpaused player pauses; resume() requires the flag set here, so a
        // resume() without an earlier pause() does nothing.
        if (player != null && !preparing && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public void resume() {
        if (player != null && paused) {
            player.start();
            paused = false;
        }
    }

    public boolean isPlaying() {
        return player != null && !preparing && !paused;
    }

    public boolean isPaused() {
        return player != null && paused;
    }

    public boolean isPreparing() {
        return player != null && preparing;
    }

    public void seekTo(int millis) {
        if (player != null && !preparing) player.seekTo(millis);
    }

    /**
     * Position of the playback in milliseconds, 0 without one.
     */
    public int getPosition() {
        return player != null && !preparing ? player.getCurrentPosition() : 0;
    }

    /**
     * Length of the playback in milliseconds, 0 without one or while it is still preparing.
     */
    public int getDuration() {
        return player != null && !preparing ? player.getDuration() : 0;
    }

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Stops re-posting itself once the player is gone; release() also removes it, so no
            // tick outlives the playback.
            if (player == null || preparing) return;
            // While paused the tick still re-posts every 200 ms but sends no progress.
            if (!paused && playCallback != null) playCallback.onProgress(player.getCurrentPosition());
            handler.postDelayed(this, 200);
        }
    };

    private void release(MediaPlayer mp) {
        // The fields are reset only when mp is still current; a stale player passed here is just
        // released.
        if (player == mp) {
            handler.removeCallbacks(progressTicker);
            player = null;
            playCallback = null;
            preparing = false;
            paused = false;
        }
        mp.release();
    }

    /**
     * Records a voice message to the given file, or to a new file in the given directory, telling
     * the listener each elapsed second.
     */
    public void record(String fileName, AudioPlayerListener listener) {
        // Ends any recording in progress; its listener gets onFinished or onCancelled before this
        // one starts.
        stopRecording();
        // A directory gets a new file inside it named from the current time, voice_<millis>.m4a.
        if (new File(fileName).isDirectory()) {
            fileName = new File(fileName, "voice_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        }
        MediaRecorder mr = new MediaRecorder();
        try {
            File parent = new File(fileName).getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            // MediaRecorder needs this order: source, then output format, then encoder and file,
            // before prepare() and start().
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(fileName);
            mr.prepare();
            mr.start();
        } catch (Exception e) {
            Log.w(TAG, "record " + fileName, e);
            // On failure the recorder is released and the listener gets onCancelled without
            // onStarted; the recording fields stay cleared from stopRecording().
            mr.release();
            if (listener != null) listener.onCancelled(this);
            return;
        }
        // Fields are set only after start() succeeded, so recorder is non-null exactly while a
        // recording runs.
        recorder = mr;
        recordListener = listener;
        recordFile = fileName;
        recordSeconds = 0;
        if (listener != null) listener.onStarted(this);
        // The first second is reported one second after start.
        handler.postDelayed(ticker, 1000);
    }

    /**
     * Ends the recording, if any: the file is complete and the listener is told onFinished.
     */
    public void stopRecording() {
        MediaRecorder mr = recorder;
        if (mr == null) return;
        // Listener and file are taken before endRecording() clears them.
        AudioPlayerListener listener = recordListener;
        String file = recordFile;
        boolean ok = endRecording(mr);
        if (listener != null) {
            if (ok) listener.onFinished(this, file);
            else listener.onCancelled(this);
        }
    }

    private boolean endRecording(MediaRecorder mr) {
        // Clears the fields before stopping, so the ticker and any re-entrant call see no
        // recording.
        handler.removeCallbacks(ticker);
        recorder = null;
        recordListener = null;
        recordFile = null;
        boolean ok = true;
        try {
            // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded, as
            // when called right after start(); that is reported as not ok.
            mr.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        // Released whether stop succeeded or not.
        mr.release();
        return ok;
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Ends the re-posting once the recorder is cleared.
            if (recorder == null) return;
            recordSeconds++;
            if (recordListener != null) recordListener.onPositionChanged(recordSeconds);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Stops playing and recording; the app calls it when its main screen goes away.
     */
    public void release() {
        stop();
        // Unlike stopRecording(), the stop result is ignored and the listener always gets
        // onStopped with the file path.
        MediaRecorder mr = recorder;
        if (mr != null) {
            AudioPlayerListener listener = recordListener;
            String file = recordFile;
            endRecording(mr);
            if (listener != null) listener.onStopped(this, file);
        }
    }
}
