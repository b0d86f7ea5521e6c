/*
 * Turns a list of clips into an edited video or photo by building FFmpeg command lines and passing
 * each one to the native run method. startEditing sorts the clips into video, image, audio and
 * overlay lists, picks a bitrate and a size, and clears the temp directories. For video it trims
 * each segment, concatenates the segments through list files, merges music with the video and then
 * draws the overlays; for a photo it runs only the overlay step on the first image. Every step
 * refills the shared commandArgs list, sets currentDuration before run and moves progressBase up
 * to progressValue afterward, so updateProgress can report a running percentage to the static
 * listener. Overlay bitmaps are rendered by a task posted to the main looper while the editing
 * thread waits for it, so the editing thread cannot be the main thread.
 */
package com.alrivel.fnediting;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.DrawClip;
import com.alrivel.fnediting.clip.ImageClip;
import com.alrivel.fnediting.clip.ImageSource;
import com.alrivel.fnediting.clip.TextClip;
import com.alrivel.fnediting.clip.TrimmedVideo;
import com.alrivel.fnediting.clip.VideoClip;
import com.alrivel.fnediting.util.TimeFormatUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * All listener and progress fields are static and shared by every instance, while the clip lists
 * and output settings belong to each instance.
 */
public class FNEditingManager {
    /*
    * Load the FFmpeg library and the JNI library
    * */
    static {
        // Without the libraries (as on a desktop JVM) the class still loads, and run() throws
        // UnsatisfiedLinkError when an export reaches it.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ffmpeginvoke");
        } catch (UnsatisfiedLinkError e) {
            Log.e("FNEditingManager", "FFmpeg libraries are not available", e);
        }
    }

    // Attributes
    private static EditingProcessListener processListener;
    /**
     * Reused by every step: it is cleared, refilled with one full command and turned into an array
     * before each run.
     */
    private ArrayList commandArgs = new ArrayList<String>();
    /**
     * Filled by the type checks in startEditing and emptied by resetState at the start of each
     * call.
     */
    private ArrayList videoSegments = new ArrayList<Clip>();
    private ArrayList photoSegments = new ArrayList<Clip>();
    private ArrayList audioSegments = new ArrayList<Clip>();
    private ArrayList overlays = new ArrayList<Clip>();
    /**
     * Parallel lists: the resolution option passed to startEditing is an index into
     * bitrateOptions, so option 1 pairs "medium" with "4000k".
     */
    private ArrayList resolutionOptions, bitrateOptions;
    private SimpleDateFormat timestampFormat;
    private File videoTmpDir, audioTmpDir, mergeTmpDir, overlayTmpDir;
    /**
     * Ratio from the source size to the output size, applied to overlay positions, sizes and
     * scales so they line up with the scaled frame.
     */
    private float scaleFactor;
    /**
     * overlayBitmapWidth and overlayBitmapHeight hold the size of the last bitmap written by
     * saveOverlayImage and are read right after that call in composeOutput.
     */
    private int outputWidth, outputHeight, targetHeight, overlayBitmapWidth, overlayBitmapHeight;
    private String bitrate;
    private EditingType editingType;
    /**
     * Number of steps that progress is shared across; each finished step adds about 100 /
     * segmentCount percent.
     */
    private static int segmentCount;
    /**
     * Length in milliseconds of the step now running, set before each run so updateProgress can
     * turn elapsed time into a fraction.
     */
    private static int currentDuration;
    /**
     * progressBase is the percentage reached by the steps already finished; progressValue is the
     * latest total, including the step now running.
     */
    private static float progressBase, progressValue;
    private static int videoDurationTotal;
    private static int audioDurationTotal;
    /**
     * True only when every video segment is muted; exportVideoSegments sets it and mergeAudioVideo
     * reads it to choose an audio filter.
     */
    private boolean allSegmentsMuted;

    public FNEditingManager() {
        // Replaces the list made by the field initializer, so each new instance starts with an
        // empty command.
        this.commandArgs = new ArrayList();
        this.timestampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        // The option lists must exist before startEditing, which indexes bitrateOptions by the
        // resolution option.
        this.initOptions();
    }

    public ArrayList getResolutionSupportList() {
        return resolutionOptions;
    }

    public static String[] getImageSupportFileType() {
        return new String[]{".jpg",".jpeg",".png"};
    }

    public static String[] getVideoSupportFileType() {
        return new String[]{".mp4",".mov"};
    }

    public static String[] getMusicSupportFileType() {
        return new String[]{".mp3"};
    }

    public void setOnEditingProcessListener(EditingProcessListener listener) {
        processListener = listener;
    }

    private void initOptions() {
        resolutionOptions = new ArrayList();
        bitrateOptions = new ArrayList();
        resolutionOptions.add("high");
        resolutionOptions.add("medium");
        resolutionOptions.add("low");
        bitrateOptions.add("6000k");
        bitrateOptions.add("4000k");
        bitrateOptions.add("2000k");
    }

    /**
     * Runs all FFmpeg steps on the calling thread and returns the output path, or null when the
     * input is rejected or a photo edit has no image. The listener gets onStart and onFinish
     * around the work, or only onError when the input is rejected.
     */
    public String startEditing(EditingType type,
                               ArrayList<Clip> clips,
                               int resolutionOptions,
                               String outputDirPath,
                               int width,
                               int height) {
        // Rejected input reports onError and returns before onStart, so no temp directories are
        // touched.
        if (clips == null || clips.isEmpty() || outputDirPath == null || outputDirPath.isEmpty()) {
            if (processListener != null) {
                processListener.onError();
            }
            return null;
        }

        String result = null;
        if (processListener != null) {
            processListener.onStart();
        }

        editingType = type;

        // Any value other than 0, 1 or 2 falls back to the high settings: "6000k" and 1080.
        switch (resolutionOptions) {
            case 0: // high
                bitrate = (String) bitrateOptions.get(resolutionOptions);
                targetHeight = 1080;
                break;
            case 1: // medium
                bitrate = (String) bitrateOptions.get(resolutionOptions);
                targetHeight = 720;
                break;
            case 2: // low
                bitrate = (String) bitrateOptions.get(resolutionOptions);
                targetHeight = 480;
                break;
            default: 
                bitrate = (String) bitrateOptions.get(0);
                targetHeight = 1080;
        }

        // The target applies to the longer side. For 1920x1080 at medium, scaleFactor = 720 / 1920
        // = 0.375 and the output is 720x405; 1080x1920 gives 405x720. A square source such as
        // 2000x2000 meets neither strict test and keeps its size with scaleFactor 1.
        if (width > targetHeight && width > height) {
            scaleFactor = (float) targetHeight / (float) width;
            outputWidth = (int) ((float) width * scaleFactor);
            outputHeight = (int) ((float) height * scaleFactor);
        } else if (height > targetHeight && height > width) {
            scaleFactor = (float) targetHeight / (float) height;
            outputWidth = (int) ((float) width * scaleFactor);
            outputHeight = (int) ((float) height * scaleFactor);
        } else {
            scaleFactor = 1.0f;
            outputWidth = width;
            outputHeight = height;
        }

        // The names are appended to outputDirPath with no separator added, so the path needs a
        // trailing separator for the temp folders to sit inside it.
        videoTmpDir = new File(outputDirPath + "videoTmp");
        audioTmpDir = new File(outputDirPath + "audioTmp");
        mergeTmpDir = new File(outputDirPath + "mergeTmp");
        overlayTmpDir = new File(outputDirPath + "overlayTmp");

        // Must come before the loop below, which adds onto the duration totals and lists that
        // resetState zeroes; clearTempDirs needs the directory fields set just above.
        resetState();
        clearTempDirs();

        // The tests are checked in order and the first match wins; a clip that matches none of the
        // three types is treated as an overlay.
        for (Clip clip : clips) {
            if (clip instanceof VideoClip) {
                videoSegments.add(clip);
                videoDurationTotal += ((VideoClip) clip).getTrimDuration();
            } else if (clip instanceof ImageSource) {
                photoSegments.add(clip);
            } else if (clip instanceof TrimmedVideo) {
                audioSegments.add(clip);
                audioDurationTotal += ((TrimmedVideo) clip).getTrimDuration();
            } else {
                overlays.add(clip);
            }
        }

        // segmentCount starts at 1 and adds one step per exported segment plus one concat for each
        // track, and one for the overlays. Two video clips, one music clip and no overlays give 1
        // + 3 + 2 = 6.
        if (!videoSegments.isEmpty()) segmentCount += 1 + videoSegments.size();
        if (!audioSegments.isEmpty()) segmentCount += 1 + audioSegments.size();
        if (!overlays.isEmpty()) segmentCount += 1;

        if (editingType == EditingType.VIDEO_EDITING) {
            String concatVideoPath = null;
            String concatAudioPath = null;

            // Steps are skipped for an empty track, and the path passed on for that track stays
            // null.
            if (!videoSegments.isEmpty()) {
                concatVideoPath = concatVideoSegments(writeConcatList(exportVideoSegments()));
            }

            if (!audioSegments.isEmpty()) {
                concatAudioPath = concatAudioSegments(writeConcatList(exportAudioSegments()));
            }

            // Runs even without music, in which case it only copies the concatenated video into
            // the merge folder.
            String mergedResultPath = mergeAudioVideo(concatVideoPath, concatAudioPath);
            result = composeOutput(mergedResultPath, outputDirPath);

        } else if (editingType == EditingType.PHOTO_EDITING) {
            if (!photoSegments.isEmpty()) {
                // Only the first image is used; other images in photoSegments are ignored, and
                // without an image the result stays null.
                String filePath = ((ImageSource) photoSegments.get(0)).getPath();
                result = composeOutput(filePath, outputDirPath);
            }
        }

        if (processListener != null) {
            processListener.onFinish();
        }

        return result; // final output file path
    }

    // Video merging
    private String concatVideoSegments(String listFilePath) {
        String videoPath = String.valueOf(videoTmpDir + File.separator + "combinationVideo.mp4");
        clearCommandArgs();
        commandArgs.add("ffmpeg");
        commandArgs.add("-f");
        commandArgs.add("concat");
        commandArgs.add("-safe");
        commandArgs.add("0");
        commandArgs.add("-i");
        commandArgs.add(listFilePath);
        commandArgs.add("-c");
        commandArgs.add("copy");
        commandArgs.add(videoPath);

        String[] command = (String[]) commandArgs.toArray(new String[0]);
        for (String c : command) {
            Log. d("FNEditingManager", c);
        }

        // Progress for this step is measured against the combined trimmed length of all video
        // clips.
        currentDuration = videoDurationTotal;
        run(command);
        // Moving the base up here means the next step's progress starts from where this one ended.
        progressBase = progressValue;
        return videoPath;
    }

    // Audio merging
    private String concatAudioSegments(String listFilePath) {
        // Same as the video concat, but the output goes to the audio temp folder and progress is
        // measured against the total music length.
        String audioPath = String.valueOf(audioTmpDir + File.separator + "combinationAudio.mp4");
        clearCommandArgs();
        commandArgs.add("ffmpeg");
        commandArgs.add("-f");
        commandArgs.add("concat");
        commandArgs.add("-safe");
        commandArgs.add("0");
        commandArgs.add("-i");
        commandArgs.add(listFilePath);
        commandArgs.add("-c");
        commandArgs.add("copy");
        commandArgs.add(audioPath);

        String[] command = (String[]) commandArgs.toArray(new String[0]);
        for (String c: command) {
            Log. d("FNEditingManager", c);
        }

        currentDuration = audioDurationTotal;
        run(command);
        progressBase = progressValue;
        return audioPath;
    }

    // Audio-Video merging
    private String mergeAudioVideo(String videoPath, String audioPath) {
        String resultPath = String.valueOf(mergeTmpDir + File.separator +"mergeResult.mp4");
        clearCommandArgs();
        commandArgs.add("ffmpeg");

        if (videoPath != null) {
            commandArgs.add("-i");
            commandArgs.add(videoPath);
        }

        if (audioPath != null) {
            commandArgs.add("-i");
            commandArgs.add(audioPath);
        }

        commandArgs.add("-vcodec");
        commandArgs.add("copy");

        // With music, the audio goes through a filter and is encoded again, since filtered audio
        // cannot be stream-copied; only without music is the audio copied as is.
        if (audioPath == null) {
            commandArgs.add("-acodec");
            commandArgs.add("copy");
        }

        // When some video has sound, its audio is mixed with the music and the mix stops at the
        // end of the video's audio. When all segments are muted, the music is padded and -shortest
        // ends the output with its shortest stream.
        if (!allSegmentsMuted && audioPath != null) {
            commandArgs.add("-map");
            commandArgs.add("0:v");
            commandArgs.add("-map");
            commandArgs.add("[audio]");
            commandArgs.add("-filter_complex");
            commandArgs.add("[0:a][1:a]amix=inputs=2:duration=first[audio]"); // merge video audio and music audio
        } else if (allSegmentsMuted && audioPath != null) {
            commandArgs.add("-filter_complex");
            commandArgs.add("[1:a]apad"); // for video had no audio but add music in the source video
            commandArgs.add("-shortest"); // if two audio file have different length, the output will follow the length of the shortest one
        }

        commandArgs.add(resultPath);

        String[] command = (String[]) commandArgs.toArray(new String[0]);
        for (String c : command) {
            Log. d("FNEditingManager", c);
        }

        // Progress for the merge is measured against the total video length even when only music
        // is present.
        currentDuration = videoDurationTotal;
        run(command);
        progressBase = progressValue;
        return resultPath;
    }

    // Compose output
    private String composeOutput(String mergedResultPath, String outputDirPath) {
        String filterFlag = "";
        String outputFile = outputDirPath + this.timestampFormat.format(new Date(System.currentTimeMillis()));
        if (editingType == EditingType.VIDEO_EDITING) {
            outputFile += ".mp4";
        } else if (editingType == EditingType.PHOTO_EDITING) {
            outputFile += ".jpg";
        }

        clearCommandArgs();
        commandArgs.add("ffmpeg");
        commandArgs.add("-i");
        commandArgs.add(mergedResultPath);

        // For a photo with overlays, the input is first scaled to the output size and labelled
        // [input], so the first overlay reads from that label instead of [0].
        if (editingType == EditingType.PHOTO_EDITING && !overlays.isEmpty()) {
            filterFlag += "[0]scale=w="+outputWidth+":h="+outputHeight+"[input];";
        }

        // Builds one chain in which overlay i is FFmpeg input i + 1. With two overlays the result
        // is "[0][1]overlay=...[overlay0];[overlay0][2]overlay=...". The last link has no output
        // label, so its output becomes the output of the filter graph.
        for (int i = 0; i < overlays.size(); i++) {
            commandArgs.add("-i");
            if (overlays.get(i) instanceof TextClip) {
                // saveOverlayImage must run before the offsets below, because it sets
                // overlayBitmapWidth and overlayBitmapHeight for this overlay.
                String overlayTextPath = saveOverlayImage((Clip) overlays.get(i), outputDirPath, String.valueOf(i));
                commandArgs.add(overlayTextPath);

                // each text sticker have the Overlay image size, so we need to calculate the empty size to let text in the true position.
                int stickerWidthDiff = (this.overlayBitmapWidth - (int) (((TextClip) this.overlays.get(i)).getWidth() * scaleFactor)) / 2;
                // The saved bitmap can be larger than the sticker after scaling and rotation, so
                // half the extra size is taken off the position to keep the sticker centred. A
                // 300-wide bitmap for a 200-wide sticker at scale 1 gives a width offset of 50, so
                // posX 100 becomes x = 50.
                int stickerHeightDiff = (this.overlayBitmapHeight - (int) (((TextClip) this.overlays.get(i)).getHeight() * scaleFactor)) / 2;

                if (i == 0) {
                    if (editingType == EditingType.VIDEO_EDITING) {
                        filterFlag += "[0][";
                    } else if (editingType == EditingType.PHOTO_EDITING) {
                        filterFlag += "[input][";
                    }
                } else {
                    filterFlag += "[overlay" + (i - 1) + "][";
                }

                // The enable expression shows the overlay only between the clip's start and end
                // times, which are divided by 1000 through TimeFormatUtils to match the seconds in
                // FFmpeg's t.
                filterFlag += (i + 1) + "]overlay=x=" + String.valueOf((((TextClip) this.overlays.get(i)).getPositionX() * scaleFactor) - stickerWidthDiff)
                        + ":y=" + String.valueOf((((TextClip) this.overlays.get(i)).getPositionY() * scaleFactor) - stickerHeightDiff)
                        + ":enable='between(t," + TimeFormatUtils.divideWithScale(((Clip) overlays.get(i)).getStartTime(), 1000f, 1)
                        + "," + TimeFormatUtils.divideWithScale(((Clip) overlays.get(i)).getEndTime(), 1000f, 1) + ")'";

            } else if (overlays.get(i) instanceof ImageClip) {
                String overlayImgPath = saveOverlayImage((Clip) overlays.get(i), outputDirPath, String.valueOf(i));
                commandArgs.add(overlayImgPath);

                // Same offset rule as for text: the rendered bitmap size minus the scaled image
                // size, halved.
                int stickerWidthDiff = (this.overlayBitmapWidth - (int) (((ImageClip) this.overlays.get(i)).getWidth() * scaleFactor)) / 2;
                int stickerHeightDiff = (this.overlayBitmapHeight - (int) (((ImageClip) this.overlays.get(i)).getHeight() * scaleFactor)) / 2;

                if (i == 0) {
                    if (editingType == EditingType.VIDEO_EDITING) {
                        filterFlag += "[0][";
                    } else if (editingType == EditingType.PHOTO_EDITING) {
                        filterFlag += "[input][";
                    }
                } else {
                    filterFlag += "[overlay" + (i - 1) + "][";
                }

                filterFlag += (i + 1) + "]overlay=x=" + String.valueOf((((ImageClip) this.overlays.get(i)).getPositionX() * scaleFactor) - stickerWidthDiff)
                        + ":y=" + String.valueOf((((ImageClip) this.overlays.get(i)).getPositionY() * scaleFactor) - stickerHeightDiff)
                        + ":enable='between(t," + TimeFormatUtils.divideWithScale(((Clip) overlays.get(i)).getStartTime(), 1000f, 1)
                        + "," + TimeFormatUtils.divideWithScale(((Clip) overlays.get(i)).getEndTime(), 1000f, 1) + ")'";
            } else if (overlays.get(i) instanceof DrawClip) {
                String drawImgPath = saveOverlayImage((Clip) overlays.get(i), outputDirPath, String.valueOf(i));
                commandArgs.add(drawImgPath);

                // Same offset rule as for text and images, using the drawing's own width and
                // height.
                int stickerWidthDiff = (this.overlayBitmapWidth - (int) (((DrawClip) this.overlays.get(i)).getWidth() * scaleFactor)) / 2;
                int stickerHeightDiff = (this.overlayBitmapHeight - (int) (((DrawClip) this.overlays.get(i)).getHeight() * scaleFactor)) / 2;

                if (i == 0) {
                    if (editingType == EditingType.VIDEO_EDITING) {
                        filterFlag += "[0][";
                    } else if (editingType == EditingType.PHOTO_EDITING) {
                        filterFlag += "[input][";
                    }
                } else {
                    filterFlag += "[overlay" + (i - 1) + "][";
                }

                filterFlag += (i + 1) + "]overlay=x=" + String.valueOf((((DrawClip) this.overlays.get(i)).getPositionX() * scaleFactor) - stickerWidthDiff)
                        + ":y=" + String.valueOf((((DrawClip) this.overlays.get(i)).getPositionY() * scaleFactor) - stickerHeightDiff)
                        + ":enable='between(t," + TimeFormatUtils.divideWithScale(((Clip) overlays.get(i)).getStartTime(), 1000f, 1)
                        + "," + TimeFormatUtils.divideWithScale(((Clip) overlays.get(i)).getEndTime(), 1000f, 1) + ")'";
            }

            // Every link except the last gets an [overlayN] output label, so the next overlay can
            // read from it.
            if (i != overlays.size() - 1) {
                filterFlag += "[overlay" + i + "];";
            }
        }

        if (editingType == EditingType.VIDEO_EDITING) {
            // With no overlays the merged file is only remuxed; with overlays the video is encoded
            // again at the chosen bitrate while the audio is copied.
            if (overlays.isEmpty()) {
                commandArgs.add("-vcodec");
                commandArgs.add("copy");
                commandArgs.add("-acodec");
                commandArgs.add("copy");
            } else {
                commandArgs.add("-b");
                commandArgs.add(String.valueOf(bitrate));
                commandArgs.add("-acodec");
                commandArgs.add("copy");

                commandArgs.add("-filter_complex");
                commandArgs.add(filterFlag);
            }
        } else if (editingType == EditingType.PHOTO_EDITING) {
            // A photo always goes through a filter: a plain scale when there are no overlays, or
            // the overlay chain that starts from the scaled [input].
            commandArgs.add("-filter_complex");

            if (overlays.isEmpty()) {
                filterFlag += "scale=w="+outputWidth+":h="+outputHeight;
                commandArgs.add(filterFlag);
            } else {
                commandArgs.add(filterFlag);
            }
        }

        commandArgs.add(outputFile); // get the file path for output

        String[] command = (String[]) commandArgs.toArray(new String[0]);
        for (String c: command) {
            Log. d("FNEditingManager", c);
        }

        // The compose step also uses the total video length for progress; for a photo edit this
        // total is 0.
        currentDuration = videoDurationTotal;
        run(command);
        progressBase = progressValue;
        return outputFile;
    }

    /**
     * Renders one overlay to a bitmap, transforms it and saves it as overlayTmp/<outputName>.png
     * under outputDirPath. The path is returned even if writing fails, because it is set before
     * the stream is opened.
     */
    private String saveOverlayImage(Clip overlay, String outputDirPath, String outputName) {
        String overlayFilePath = null;
        Matrix overlayMatrix = new Matrix();
        // The matrix steps below apply in order: move by the scaled position, scale about the
        // sticker centre, then rotate about the same centre.
        Bitmap overlayBitmap = renderOverlayBitmap(overlay);

        if (overlay instanceof TextClip) {
            overlayMatrix.postTranslate(((TextClip) overlay).getPositionX() * scaleFactor, ((TextClip) overlay).getPositionY() * scaleFactor);
            overlayMatrix.postScale(((TextClip) overlay).getScale() * scaleFactor, ((TextClip) overlay).getScale() * scaleFactor, ((TextClip) overlay).getWidth() / 2f, ((TextClip) overlay).getHeight() / 2f);
            overlayMatrix.postRotate(((TextClip) overlay).getRotate(), ((TextClip) overlay).getWidth() / 2f, ((TextClip) overlay).getHeight() / 2f);
        } else if (overlay instanceof ImageClip) {
            overlayMatrix.postTranslate(((ImageClip) overlay).getPositionX() * scaleFactor, ((ImageClip) overlay).getPositionY() * scaleFactor);
            overlayMatrix.postScale(((ImageClip) overlay).getScale() * scaleFactor, ((ImageClip) overlay).getScale() * scaleFactor, ((ImageClip) overlay).getWidth() / 2f, ((ImageClip) overlay).getHeight() / 2f);
            overlayMatrix.postRotate(((ImageClip) overlay).getRotate(), ((ImageClip) overlay).getWidth() / 2f, ((ImageClip) overlay).getHeight() / 2f);
        } else if (overlay instanceof DrawClip) {
            overlayMatrix.postTranslate(((DrawClip) overlay).getPositionX() * scaleFactor, ((DrawClip) overlay).getPositionY() * scaleFactor);
            // Drawings get only the output scale and no rotation, since their matrix uses a fixed
            // scale of 1 and an angle of 0.
            overlayMatrix.postScale(1f * scaleFactor, 1f * scaleFactor, ((DrawClip) overlay).getWidth() / 2f, ((DrawClip) overlay).getHeight() / 2f);
            overlayMatrix.postRotate(0f, ((DrawClip) overlay).getWidth() / 2f, ((DrawClip) overlay).getHeight() / 2f);
        }

        // Bitmap.createBitmap with a matrix sizes the new bitmap to the bounds of the transformed
        // content, so a rotation or a scale above 1 makes it larger than the sticker. That size is
        // what the centring offsets in composeOutput use.
        Bitmap renderedBitmap = Bitmap.createBitmap(overlayBitmap, 0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight(), overlayMatrix, true);
        overlayBitmapWidth = renderedBitmap.getWidth();
        overlayBitmapHeight = renderedBitmap.getHeight();

        // Creates the folder again in case it was removed after clearTempDirs ran.
        File tmpDir = new File(outputDirPath + "overlayTmp");
        if(!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        try {
            overlayFilePath = outputDirPath + "overlayTmp" + File.separator + outputName + ".png";
            FileOutputStream imgFileOS = new FileOutputStream(overlayFilePath);
            // PNG keeps the transparency around the sticker, so only the sticker covers the frame;
            // the quality value 100 is ignored for PNG.
            renderedBitmap.compress(Bitmap.CompressFormat.PNG, 100, imgFileOS);
            imgFileOS.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return overlayFilePath;
    }

    // Renders the overlay on the main thread and waits for the result
    private Bitmap renderOverlayBitmap(Clip overlay){
        Bitmap[] bitmapArray = new Bitmap[1];
        boolean[] canGetBitmap = new boolean[1];

        Handler mainHandle = new Handler(Looper.getMainLooper());
        mainHandle.post(new FrameCaptureTask(this, bitmapArray, overlay, canGetBitmap));
        try {
            synchronized (bitmapArray) {
                if (!canGetBitmap[0]) {
                    bitmapArray.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bitmapArray[0];
    }

    // Export the trimmed video segments
    private ArrayList exportVideoSegments() {
        ArrayList segmentList = new ArrayList();
        // Starts as true and is cleared by the first clip that is not muted, so it stays true only
        // when every clip is muted.
        allSegmentsMuted = true;

        for (int i = 0; i < videoSegments.size(); i++) {
            clearCommandArgs();
            commandArgs.add("ffmpeg");

            // With -ss before -i, FFmpeg seeks the input to the start time. -t is the trimmed
            // length, end time minus start time, both in seconds.
            commandArgs.add("-ss");
            commandArgs.add(String.valueOf(TimeFormatUtils.divideWithScale(((Clip) videoSegments.get(i)).getStartTime(), 1000f, 1)));

            commandArgs.add("-t");
            commandArgs.add(String.valueOf(TimeFormatUtils.subtract(TimeFormatUtils.divideWithScale(((Clip) videoSegments.get(i)).getEndTime(), 1000f, 1),
                            TimeFormatUtils.divideWithScale(((Clip) videoSegments.get(i)).getStartTime(), 1000f, 1))));

            commandArgs.add("-i");
            commandArgs.add(((VideoClip) videoSegments.get(i)).getPath());

            // Muted clips drop their audio track with -an.
            if (((VideoClip) videoSegments.get(i)).isMute()){
                commandArgs.add("-an");
            } else {
                allSegmentsMuted = false;
            }

            commandArgs.add("-b");
            commandArgs.add(String.valueOf(bitrate));

            commandArgs.add("-s:v");
            commandArgs.add(String.valueOf(outputWidth) + "x" + String.valueOf(outputHeight));

            commandArgs.add(videoTmpDir + File.separator + i +".mp4");
            segmentList.add(videoTmpDir + File.separator + i +".mp4");

            String[] command = (String[]) commandArgs.toArray(new String[0]);
            for (String c : command) {
                Log. d("FNEditingManager", c);
            }

            // Progress for each export is measured against that clip's own trimmed length.
            currentDuration = ((VideoClip) videoSegments.get(i)).getTrimDuration();
            run(command);
            progressBase = progressValue;
        }

        return segmentList;
    }

    // Export the trimmed audio segments
    private ArrayList exportAudioSegments() {
        ArrayList segmentList = new ArrayList();
        for (int i = 0; i < this.audioSegments.size(); ++i) {
            clearCommandArgs();
            commandArgs.add("ffmpeg");

            commandArgs.add("-ss");
            commandArgs.add(String.valueOf(TimeFormatUtils.divideWithScale(((Clip) audioSegments.get(i)).getStartTime(), 1000f, 1)));

            commandArgs.add("-t");
            commandArgs.add(String.valueOf(TimeFormatUtils.subtract(TimeFormatUtils.divideWithScale(((Clip) audioSegments.get(i)).getEndTime(), 1000f, 1),
                            TimeFormatUtils.divideWithScale(((Clip) audioSegments.get(i)).getStartTime(), 1000f, 1))));

            commandArgs.add("-i");
            commandArgs.add(((TrimmedVideo) audioSegments.get(i)).getPath());

            commandArgs.add("-vcodec");
            commandArgs.add("copy");

            commandArgs.add("-acodec");
            commandArgs.add("copy");

            commandArgs.add(audioTmpDir + File.separator + i +".mp4");
            segmentList.add(audioTmpDir + File.separator + i +".mp4");

            String[] command = (String[]) commandArgs.toArray(new String[0]);
            for (String c : command) {
                Log. d("FNEditingManager", c);
            }

            currentDuration = ((TrimmedVideo) audioSegments.get(i)).getTrimDuration();
            run(command);
            progressBase = progressValue;
        }

        return segmentList;
    }

    // Write files to the list file
    private String writeConcatList(ArrayList files) {
        BufferedWriter writer = null;
        File listFile = null;

        try {
            listFile = File.createTempFile("ffmpeg-video-list", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));

            for (int i = 0; i<files.size(); i++) {
                writer.write("file '" + (String) files.get(i) + "'");
                if (i != files.size() - 1) {
                    writer.newLine();
                }
                Log.d("FNEditingManager", "Writing to list file: file '" + (String) files.get(i) + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "/";
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        }

        Log.d("FNEditingManager", "Wrote list file to " + listFile.getAbsolutePath());
        return listFile.getAbsolutePath();
    }

    private void clearCommandArgs() {
        if (commandArgs != null && !commandArgs.isEmpty()) {
            commandArgs.clear();
        }
    }

    // Set the progress value
    public static void updateProgress(String h, String m, String s, String ms) {
        Log.d("FNEditingManager", "Java time = Hour : " + h + ", Min : " + m + ", Sec : " + s + ", us : " + ms);
        progressValue = (
                ((float) ((Integer.valueOf(h) * 3600 * 1000)
                + (Integer.valueOf(m) * 60 * 1000)
                + (Integer.valueOf(s) * 1000)
                + (Integer.valueOf(ms) * 10)))
                / currentDuration) * 100f / segmentCount + progressBase;

        Log.d(FNEditingManager.class.getSimpleName(), "mProgressTmp = " + String.valueOf(progressValue));

        // Anything at or above 100 is reported as exactly 100.
        if (progressValue >= 100.0F) {
            if (processListener != null) {
                processListener.onProgress(100.0F);
            }

        } else {
            if (processListener != null) {
                processListener.onProgress(progressValue);
            }
        }
    }

    /**
     * Runs one FFmpeg command line, with arguments as given and "ffmpeg" first; the returned int
     * is ignored by every caller.
     */
    public native static int run(String[] commands);

    /**
     * The progress and duration fields are static, so each editing run must reset them, or totals
     * from an earlier run would carry over.
     */
    private void resetState() {
        videoSegments.clear();
        photoSegments.clear();
        audioSegments.clear();
        overlays.clear();
        // Starts at 1 for the final compose step, which startEditing does not otherwise count.
        segmentCount = 1;
        progressBase = 0f;
        progressValue = 0f;
        currentDuration = 0;
        videoDurationTotal = 0;
        audioDurationTotal = 0;
    }

    // Clear temp file
    private void clearTempDirs() {
        if (videoTmpDir != null) {
            if (!videoTmpDir.exists()) {
                videoTmpDir.mkdirs();
            } else {
                // The directory is listed once, then each listed file is deleted.
                File[] videoFiles = videoTmpDir.listFiles();
                for (int i = 0; i < videoFiles.length; i++) {
                    videoFiles[i].delete();
                }
            }
        }

        if (audioTmpDir != null) {
            if (!audioTmpDir.exists()) {
                audioTmpDir.mkdirs();
            } else {
                File[] audioFiles = audioTmpDir.listFiles();
                for (int i = 0; i < audioFiles.length; i++) {
                    audioFiles[i].delete();
                }
            }
        }

        if (mergeTmpDir != null) {
            if (!mergeTmpDir.exists()) {
                mergeTmpDir.mkdirs();
            } else {
                File[] mergeFiles = mergeTmpDir.listFiles();
                for (int i = 0; i < mergeFiles.length; i++) {
                    mergeFiles[i].delete();
                }
            }
        }

        if (overlayTmpDir != null) {
            if (!overlayTmpDir.exists()) {
                overlayTmpDir.mkdirs();
            } else {
                File[] overlayFiles = overlayTmpDir.listFiles();
                for (int i = 0; i < overlayFiles.length; i++) {
                    overlayFiles[i].delete();
                }
            }
        }
    }
}
