/*
 * Plays a timeline of video clips and audio clips laid end to end, each clip with its own player,
 * while one index per track names the clip in use. Timeline positions map to a clip index and an
 * offset inside that clip by summing trimmed durations, except in the editing status of that
 * track, where the clip's own time is used as is. A main-thread handler polls the active players,
 * reports positions to the listener and, at a clip's end or at trimEnd, pauses it and hands over
 * to the completion callbacks, which advance to the next clip or finish. Trim start and end bound
 * playback, and the needs-seek flags decide whether play first jumps to trimStart.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.editor.EditingFragment;
import com.alrivel.fnediting.clip.TrimmedVideo;
import com.alrivel.fnediting.clip.VideoClip;

import app.device.net.Logger;

import java.util.ArrayList;

/*
 * Media Player Manager : Use for playing videos and audio.
 */
public class FNVideoView extends FrameLayout implements VideoMediaPlayer.VideoMediaPlayerListener, AudioPlayer.AudioPlayerListener {

    private ArrayList<VideoMediaPlayer> videoPlayers;
    private ArrayList<VideoClip> videoClips;
    private Context context;
    private VideoViewListener listener;
    /**
     * Index into both videoPlayers and videoClips, which are filled in step; -1 when no clip
     * covers the position asked for.
     */
    private int videoIndex = -1;

    private ArrayList<AudioPlayer> audioPlayers;
    private ArrayList<TrimmedVideo> audioClips;
    private int audioIndex = -1;

    /**
     * True when play must recompute the clip under trimStart and seek there; seekTo clears it,
     * while trim changes and the end of playback set it again.
     */
    private boolean videoNeedsSeek = true;
    private boolean audioNeedsSeek = true;

    /**
     * Timeline bounds of playback, in the same units as clip and player times.
     */
    private int trimEnd;
    private int trimStart;

    /**
     * Chooses the time mapping: STATUS_VIDEO_EDITING for video and STATUS_AUDIO for audio use a
     * clip's own time directly, while other statuses treat the clips as trimmed and laid end to
     * end.
     */
    private EditingFragment.EditingStatus editingStatus;

    public FNVideoView(Context context) {
        super(context);
        videoPlayers = new ArrayList<>();
        videoClips = new ArrayList<>();
        audioPlayers = new ArrayList<>();
        audioClips = new ArrayList<>();
        this.context = context;
    }

    public FNVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoPlayers = new ArrayList<>();
        videoClips = new ArrayList<>();
        audioPlayers = new ArrayList<>();
        audioClips = new ArrayList<>();
        this.context = context;
    }

    public FNVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoPlayers = new ArrayList<>();
        videoClips = new ArrayList<>();
        audioPlayers = new ArrayList<>();
        audioClips = new ArrayList<>();
        this.context = context;
    }

    /**
     * Converts a player time in clip index into a timeline time by adding the trimmed durations of
     * earlier clips and removing the clip's start. With trims 3000 and 5000 and clip 1 starting at
     * 1000, player time 2500 in clip 1 gives 3000 + 2500 - 1000 = 4500. In STATUS_AUDIO the sum is
     * discarded and the raw time returned.
     */
    private int audioTimelinePosition(int index, int audioTime) {
        int pos = 0;
        for (int i = 0; i < index; i++) {
            pos += audioClips.get(i).getTrimDuration();
        }
        if (editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
            pos = audioTime;
        } else {
            pos += audioTime - audioClips.get(index).getStartTime();
        }
        return pos;
    }

    /**
     * Same mapping as audioTimelinePosition for the video track, with STATUS_VIDEO_EDITING as the
     * status that returns the raw player time.
     */
    private int videoTimelinePosition(int index, int videoTime) {
        int pos = 0;
        for (int i = 0; i < index; i++) {
            pos += videoClips.get(i).getTrimDuration();
        }
        if (editingStatus == EditingFragment.EditingStatus.STATUS_VIDEO_EDITING) {
            pos = videoTime;
        } else {
            pos += videoTime - videoClips.get(index).getStartTime();
        }
        return pos;
    }

    /**
     * Finds the clip whose cumulative end is the first at or after time. The first clip counts its
     * original duration in STATUS_AUDIO and its trimmed duration otherwise, and later clips add
     * trimmed durations. With trims 3000 and 5000, time 3000 gives 0, 3001 gives 1, and 8001 or an
     * empty list gives -1.
     */
    private int audioClipIndexAt(int time) {
        int minTime = 0;
        int index = -1;

        if (!audioClips.isEmpty()) {
            if(editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
                minTime += audioClips.get(0).getOriginalDuration();
            } else {
                minTime += audioClips.get(0).getTrimDuration();
            }
        }
        for (int i = 0; i < audioClips.size(); i++) {
            if(time <= minTime) {
                index = i;
                break;
            } else if(i != audioClips.size() - 1) {
                minTime += audioClips.get(i+1).getTrimDuration();
            }
        }

        return index;
    }
    /**
     * Inverse of audioTimelinePosition: with trims 3000 and 5000 and clip 1 starting at 1000, time
     * 4500 gives 4500 - 3000 + 1000 = 2500 inside clip 1. Callers first check that
     * audioClipIndexAt finds a clip for the same time, since outside STATUS_AUDIO the clip at that
     * index is read.
     */
    private int audioClipOffset(int time) {
        int index = audioClipIndexAt(time);
        int interval = 0;

        for (int i = 0; i < index; i++) {
            interval += audioClips.get(i).getTrimDuration();
        }

        if (editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
            interval = time;
        } else {
            interval = time - interval + audioClips.get(index).getStartTime();
        }

        return interval;
    }

    /**
     * Same lookup as audioClipIndexAt over the video clips, using the first clip's original
     * duration in STATUS_VIDEO_EDITING.
     */
    private int videoClipIndexAt(int time) {
        int minTime = 0;
        int index = -1;

        if(!videoClips.isEmpty()) {
            if(editingStatus == EditingFragment.EditingStatus.STATUS_VIDEO_EDITING){
                minTime += videoClips.get(0).getOriginalDuration();
            } else {
                minTime += videoClips.get(0).getTrimDuration();
            }
        }
        for (int i = 0; i < videoClips.size(); i++) {
            if(time <= minTime) {
                index = i;
                break;
            } else if(i != videoClips.size() - 1) {
                minTime += videoClips.get(i + 1).getTrimDuration();
            }
        }
        return index;
    }
    /**
     * Same conversion as audioClipOffset for the video track; callers check the index first.
     */
    private int videoClipOffset(int time) {
        int index = videoClipIndexAt(time);
        int interval = 0;

        for (int i = 0; i < index; i++) {
            interval += videoClips.get(i).getTrimDuration();
        }

        if (editingStatus == EditingFragment.EditingStatus.STATUS_VIDEO_EDITING) {
            interval = time;
        } else {
            interval = time - interval + videoClips.get(index).getStartTime();
        }

        return interval;
    }

    @Override
    public void onPaused() {
        if (listener != null)
            listener.onPause();
        // Only video polling stops here; audio polling is stopped by the audio callbacks.
        updateHandler.removeMessages(0);
    }

    /**
     * Polls on the main looper: message 0 checks the video player, message 1 the audio player.
     * Each pass re-sends its own message straight away, so polling runs until a stop point returns
     * early, or a pause, stop or error callback removes the message.
     */
    private Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://video
                    // With no active clip the loop ends without re-sending.
                    if (videoIndex == -1)
                        break;
                    int videoTime = videoPlayers.get(videoIndex).getCurrentPosition();
                    Logger.debug("FNVideoView", "videoUpdateTime : " + videoTime);

                    if (editingStatus == EditingFragment.EditingStatus.STATUS_VIDEO_EDITING) {
                        // In video editing the reported position is clamped to the trim range, and
                        // reaching trimEnd pauses the clip and goes through onCompletion.
                        if (videoTimelinePosition(videoIndex, videoTime) <= trimStart) {
                            if (listener != null)
                                listener.onPositionChanged(trimStart);
                        } else if (videoTimelinePosition(videoIndex, videoTime) >= trimEnd) {
                            if (listener != null)
                                listener.onPositionChanged(trimEnd);
                            if (videoIndex == -1)
                                break;
                            VideoMediaPlayer player = videoPlayers.get(videoIndex);
                            player.pause();
                            onCompletion();
                            // Returns instead of re-sending, because onCompletion sends message 0
                            // again itself when another clip follows.
                            return;
                        } else {
                            if (listener != null)
                                listener.onPositionChanged(videoTimelinePosition(videoIndex, videoTime));
                        }
                    } else {
                        //preview
                        if (videoTimelinePosition(videoIndex, videoTime) <= trimStart) {
                            if (listener != null)
                                listener.onPositionChanged(trimStart);
                        } else if (videoTime >= videoClips.get(videoIndex).getEndTime()) {
                            if (listener != null)
                                listener.onPositionChanged(videoTimelinePosition(videoIndex, videoClips.get(videoIndex).getEndTime()));
                            VideoMediaPlayer player = videoPlayers.get(videoIndex);
                            player.pause();
                            onCompletion();
                            return;
                        } else if (videoTimelinePosition(videoIndex, videoTime) >= trimEnd) {
                            if (listener != null)
                                listener.onPositionChanged(trimEnd);

                            VideoMediaPlayer player = videoPlayers.get(videoIndex);
                            player.pause();
                            onCompletion();
                            return;
                        } else {
                            if (listener != null)
                                listener.onPositionChanged(videoTimelinePosition(videoIndex, videoTime));
                        }
                    }
                    updateHandler.sendEmptyMessage(0);
                    break;
                case 1://audio
                    if (audioIndex == -1)
                        break;
                    int audioTime = audioPlayers.get(audioIndex).getCurrentPosition();
                    Logger.debug("FNVideoView", "audioUpdateTime : " + audioTime);

                    // In video editing the video loop reports positions, so the audio loop only
                    // stops its clip once trimEnd is reached.
                    if (editingStatus == EditingFragment.EditingStatus.STATUS_VIDEO_EDITING) {
                        if (audioTimelinePosition(audioIndex, audioTime) > trimStart
                                && audioTimelinePosition(audioIndex, audioTime) >= trimEnd) {
                            if (audioIndex == -1)
                                break;
                            AudioPlayer player = audioPlayers.get(audioIndex);
                            player.pause();
                            onAudioCompleted();
                            return;
                        }
                    } else if(editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO) {
                        // In audio editing the audio loop drives the reported position, clamped to
                        // the trim range as in the video loop.
                        if (audioTimelinePosition(audioIndex, audioTime) <= trimStart) {
                            if (listener != null)
                                listener.onPositionChanged(trimStart);
                        } else if (audioTimelinePosition(audioIndex, audioTime) >= trimEnd) {
                            if (listener != null)
                                listener.onPositionChanged(trimEnd);

                            AudioPlayer player = audioPlayers.get(audioIndex);
                            player.pause();
                            onAudioCompleted();
                            return;
                        } else {
                            if (listener != null)
                                listener.onPositionChanged(audioTimelinePosition(audioIndex, audioTime));
                        }
                    } else {
                        //preview
                        if (audioTimelinePosition(audioIndex, audioTime) > trimStart
                                && ((audioTime >= audioClips.get(audioIndex).getEndTime()) || (audioTimelinePosition(audioIndex, audioTime) >= trimEnd))) {
                            // In preview the audio clip stops at its end time or at trimEnd, but
                            // only once past trimStart; onAudioCompleted then moves on to the next
                            // audio clip.
                            AudioPlayer player = audioPlayers.get(audioIndex);
                            player.pause();
                            onAudioCompleted();
                            return;
                        }
                    }
                    updateHandler.sendEmptyMessage(1);
                    break;
                default:
                    break;
            }

        }
    };

    /*
     * Add audio Clip
     */
    public void addAudioClip(final TrimmedVideo clip) {
        // Each clip gets its own player, prepared immediately, and the index is recomputed against
        // the grown list so it points at the clip under trimStart.
        AudioPlayer player = new AudioPlayer(context, this);
        player.setDataSource(clip.getPath());
        audioPlayers.add(player);
        audioClips.add(clip);
        audioIndex = audioClipIndexAt(trimStart);
    }

    /*
     * Add video Clip
     */
    public void addVideoClip(VideoClip clip) {
        VideoMediaPlayer player = new VideoMediaPlayer(context, this);
        player.setDataSource(clip.getPath());
        player.setMute(clip.isMute());
        videoPlayers.add(player);
        videoClips.add(clip);
        videoIndex = videoClipIndexAt(trimStart);
        // Inserted at child index 0, behind earlier players; whichever player is in use is raised
        // with bringToFront.
        addView(player, 0);
    }

    /**
     * Moves both tracks to the clips under progress and seeks inside them. Clearing the needs-seek
     * flags makes the next play resume here instead of jumping back to trimStart.
     */
    public void seekTo(int progress) {
        videoIndex = videoClipIndexAt(progress);
        audioIndex = audioClipIndexAt(progress);

        if (videoIndex != -1) {
            VideoMediaPlayer player = videoPlayers.get(videoIndex);
            if (player != null) {
                player.seekTo(videoClipOffset(progress));
                player.bringToFront();
                videoNeedsSeek = false;
            }
        }


        if (audioIndex != -1) {
            AudioPlayer player = audioPlayers.get(audioIndex);
            if (player != null) {
                player.seekTo(audioClipOffset(progress));
                audioNeedsSeek = false;
            }
        }
    }

    /*
     * Pause
     */
    public void pause() {
        // Only the active clips are paused; the audio pause reaches onAudioPaused, which stops
        // audio polling.
        if (videoIndex != -1) {
            VideoMediaPlayer player = videoPlayers.get(videoIndex);
            if (player != null && player.isPlaying()) {
                videoPlayers.get(videoIndex).pause();
            }
        }
        if (audioIndex != -1) {
            AudioPlayer player = audioPlayers.get(audioIndex);
            if (player != null && player.isPlaying()) {
                audioPlayers.get(audioIndex).pause();
            }
        }


    }

    /*
     * is Playing
     */
    public boolean isVideoPlaying() {
        boolean isPlaying = false;
        if (videoIndex != -1) {
            VideoMediaPlayer player = videoPlayers.get(videoIndex);
            if (player != null)
                isPlaying = player.isPlaying();
        }
        return isPlaying;


    }

    public boolean isAudioPlaying() {
        boolean isPlaying = false;
        if (audioIndex != -1) {
            AudioPlayer player = audioPlayers.get(audioIndex);
            if (player != null)
                isPlaying = player.isPlaying();
        }
        return isPlaying;
    }

    /*
     * Clear Media Player
     */
    public void clear() {
        if (videoIndex != -1) {
            VideoMediaPlayer player = videoPlayers.get(videoIndex);
            if (player != null) {
                if (player.isPlaying())
                    player.pause();
            }
        }
        if (audioIndex != -1) {
            AudioPlayer audioPlayer = audioPlayers.get(audioIndex);

            if (audioPlayer != null) {
                if (audioPlayer.isPlaying())
                    audioPlayer.pause();

            }

        }

        // The players are released and dropped from the lists. Views that were added stay in the
        // layout.
        for (VideoMediaPlayer player : videoPlayers)
            player.release();
        for (AudioPlayer player : audioPlayers)
            player.release();
        // Indices go back to -1 and the flags to true, so the next play recomputes its start from
        // trimStart once clips are added again.
        videoIndex = -1;
        audioIndex = -1;

        videoNeedsSeek = true;
        audioNeedsSeek = true;
        if (!this.videoPlayers.isEmpty())
            this.videoPlayers.clear();
        if (!this.audioPlayers.isEmpty())
            this.audioPlayers.clear();
        if (!this.videoClips.isEmpty())
            this.videoClips.clear();
        if (!this.audioClips.isEmpty())
            this.audioClips.clear();
    }

    /*
     * Mute
     */
    public void setMute(boolean mute) {
        // Affects only the active video clip; other clips keep the mute value set when they were
        // added.
        if (videoIndex != -1) {
            VideoMediaPlayer player = videoPlayers.get(videoIndex);
            if (player != null)
                player.setMute(mute);
        }
    }

    public boolean getMute() {
        boolean mute = false;
        if (videoIndex != -1) {
            VideoMediaPlayer player = videoPlayers.get(videoIndex);
            if (player != null)
                mute = player.getMute();
        }
        return mute;
    }

    /**
     * Reads the list directly, so videoIndex must be a valid index.
     */
    public VideoMediaPlayer getVideoMediaPlayer() {
        return videoPlayers.get(videoIndex);
    }

    public AudioPlayer getAudioMediaPlayer() {
        // Reads the list directly, so audioIndex must be a valid index.
        return audioPlayers.get(audioIndex);
    }

    public void setOnVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    public void setTrimStart(int time) {
        int trimInt = videoClipIndexAt(time);
        int trimIntAudio = audioClipIndexAt(time);
        // Assigned before the seek below, because videoClipOffset is given trimStart.
        trimStart = time;
        if (trimInt != -1) {
            VideoMediaPlayer player = videoPlayers.get(trimInt);
            if (player != null) {
                // Seeks the video clip under the new start so its frame is shown. The audio player
                // is not moved; play seeks it later because audioNeedsSeek is set.
                player.seekTo(videoClipOffset(trimStart));
                player.bringToFront();
                videoNeedsSeek = true;
            }
        }

        if(trimIntAudio != -1) {
            AudioPlayer player = audioPlayers.get(trimIntAudio);
            if(player != null) {
                audioNeedsSeek = true;
            }
        }
    }

    public void setTrimEnd(int time) {
        int trimInt = videoClipIndexAt(time);
        int trimIntAudio = audioClipIndexAt(time);
        trimEnd = time;
        if (trimInt != -1) {
            VideoMediaPlayer player = videoPlayers.get(trimInt);
            if (player != null) {
                // Shows the frame at the new end; the needs-seek flags then make the next play
                // restart from trimStart rather than from this frame.
                player.seekTo(videoClipOffset(trimEnd));
                player.bringToFront();
                videoNeedsSeek = true;
            }
        }

        if(trimIntAudio != -1) {
            AudioPlayer player = audioPlayers.get(trimIntAudio);
            if(player != null) {
                audioNeedsSeek = true;
            }
        }
    }

    public void play() {
        if (videoNeedsSeek) {
            // With a pending seek, the clip under trimStart is recomputed; otherwise the clip and
            // position left by seekTo or a pause are resumed.
            videoIndex = videoClipIndexAt(trimStart);
        }
        if (videoIndex != -1) {
            VideoMediaPlayer videoPlayer = videoPlayers.get(videoIndex);
            if (videoPlayer != null) {
                if (videoNeedsSeek) {
                    videoPlayer.seekTo(videoClipOffset(trimStart));
                    videoNeedsSeek = false;
                }
                videoPlayer.play();
                videoPlayer.bringToFront();
            }
        }

        if (audioNeedsSeek) {
            audioIndex = audioClipIndexAt(trimStart);
        }
        if (audioIndex != -1) {
            AudioPlayer audioPlayer = audioPlayers.get(audioIndex);
            if (audioPlayer != null) {
                if (audioNeedsSeek) {
                    audioPlayer.seekTo(audioClipOffset(trimStart));
                    audioNeedsSeek = false;
                }
                // Starting the audio player reaches onAudioStarted, which starts audio polling.
                audioPlayer.play();

            }
        }
    }

    public void setEditingStatus(EditingFragment.EditingStatus status) {
        editingStatus = status;
    }

    @Override
    public void onProgress(int width, int height) {
        if (listener != null)
            listener.onProgress(width, height);
    }

    @Override
    public void onError() {
        if (listener != null)
            listener.onError();
        // Video errors stop only the video polling; the audio track keeps its own loop.
        updateHandler.removeMessages(0);
    }

    @Override
    public void onCompletion() {
        // Advances to the next video clip from its start time and restarts polling. After the last
        // clip (videoIndex 1 of 2 makes 1 + 1 <= 1 false) it pauses audio, marks both tracks to
        // restart at trimStart, stops both loops and reports the end.
        if (videoIndex + 1 <= videoPlayers.size() - 1) {
            videoIndex++;
            videoPlayers.get(videoIndex).seekTo(videoClips.get(videoIndex).getStartTime());
            videoPlayers.get(videoIndex).play();
            videoPlayers.get(videoIndex).bringToFront();
            updateHandler.sendEmptyMessage(0);
        } else {
            if (audioIndex != -1) {
                audioPlayers.get(audioIndex).pause();
            }
            videoNeedsSeek = true;
            audioNeedsSeek = true;
            updateHandler.removeMessages(0);
            updateHandler.removeMessages(1);
            if (listener != null)
                listener.onPlaybackCompleted();
        }
    }

    @Override
    public void onStarted() {
        if (listener != null)
            listener.onStarted();
        updateHandler.sendEmptyMessage(0);
    }

    @Override
    public void onStopped() {
        if (listener != null)
            listener.onStop();
        updateHandler.removeMessages(0);
    }


    @Override
    public void onAudioCompleted() {
        // Advances through audio clips like onCompletion; after the last one only the audio loop
        // stops. The end is reported just in preview and audio editing, since in video editing the
        // video track reports it.
        if (audioIndex + 1 <= audioPlayers.size() - 1) {
            audioIndex++;
            audioPlayers.get(audioIndex).seekTo(audioClips.get(audioIndex).getStartTime());
            audioPlayers.get(audioIndex).play();
            updateHandler.sendEmptyMessage(1);
        } else {
            audioNeedsSeek = true;
            updateHandler.removeMessages(1);
            if (listener != null && (editingStatus == EditingFragment.EditingStatus.STATUS_PREVIEW || editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO))
                listener.onPlaybackCompleted();
        }
    }


    @Override
    public void onAudioError() {
        // Audio errors reach the listener only in preview and audio editing, but audio polling
        // stops in every status.
        if (listener != null && (editingStatus == EditingFragment.EditingStatus.STATUS_PREVIEW || editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO))
            listener.onError();
        updateHandler.removeMessages(1);
    }

    @Override
    public void onAudioStarted() {
        if (listener != null && (editingStatus == EditingFragment.EditingStatus.STATUS_PREVIEW || editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO))
            listener.onStarted();
        // Audio polling starts in every status, because the loop also enforces trimEnd during
        // video editing.
        updateHandler.sendEmptyMessage(1);
    }

    @Override
    public void onAudioPaused() {
        if (listener != null && (editingStatus == EditingFragment.EditingStatus.STATUS_PREVIEW || editingStatus == EditingFragment.EditingStatus.STATUS_AUDIO))
            listener.onPause();
        // Audio pauses reach the listener only in preview and audio editing, while audio polling
        // stops in every status.
        updateHandler.removeMessages(1);
    }

    public interface VideoViewListener {
        void onPlaybackCompleted();

        void onPositionChanged(int position);

        void onProgress(int videoWidth, int videoHeight);

        void onStarted();

        void onError();

        void onPause();

        void onStop();
    }
}
