package com.zenlavik.fnmulticam.fragment.editing.player;

import android.media.MediaRecorder;

import app.device.net.Logger;

import java.io.File;
import java.util.UUID;

public class AudioRecorder {
    private String directory;
    private MediaRecorder recorder;
    private String outputPath;

    /**
     * Creates the folder if needed. The result of mkdirs is not checked.
     */
    public AudioRecorder(String folderPath) {
        Logger.info("FNMediaRecorder", folderPath);
        this.directory = folderPath;
        File file = new File(this.directory);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * A random UUID name, so a new recording never overwrites an earlier one.
     */
    private String randomFileName() {
        return UUID.randomUUID().toString() + ".mp4";
    }

    public String getOutputPath() {
        return outputPath;
    }

    public int getAmplitude() {
        if (recorder != null) {
            return recorder.getMaxAmplitude();
        } else {
            return 0;
        }
    }

    /**
     * The setters must run in this order: source and output format before the encoder, then
     * prepare before start. Returns false when any step fails, for example with the microphone
     * in use; the failure is printed and the recorder released, so nothing was recorded.
     */
    public boolean startRecording() {
        try {
            /*
             * Create MediaRecorder
             */
            recorder = new MediaRecorder();
            //Setting output file path
            outputPath = new File(directory, randomFileName()).getAbsolutePath();
            recorder.setOutputFile(outputPath);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //Setting Output format and encoder
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            //Prepare for recording
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
            return false;
        }
    }

    /**
     * If stop throws, for example when nothing was recorded, the recorder is still released and
     * cleared.
     */
    public void stopRecording() {
        if (recorder != null) {
            recorder.setOnErrorListener(null);
            recorder.setPreviewDisplay(null);
            try {
                recorder.stop();
            } catch (Exception e) {
                Logger.warn("FNMediaRecorder", "stopRecord");
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }
}
