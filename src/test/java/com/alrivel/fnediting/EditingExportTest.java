/*
 * Writes a 1920x1080 PNG, wraps it as an image clip, adds a text clip whose view is created on an
 * activity, and runs FNEditingManager.startEditing on a worker thread with a listener that logs
 * its events. The test thread keeps idling the main looper while that thread is alive, then checks
 * the error the thread caught, the first event, and the temporary files left in the output folder.
 */
package com.alrivel.fnediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;

import com.alrivel.fnediting.clip.Clip;
import com.alrivel.fnediting.clip.ImageSource;
import com.alrivel.fnediting.clip.TextClip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo project with a text sticker exported by FNEditingManager: everything up to the call into
 * the FFmpeg JNI library runs; the library itself is not there, so run() ends in
 * UnsatisfiedLinkError.
 */
@RunWith(RobolectricTestRunner.class)
public class EditingExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void photoProjectRunsUpToTheNativeCall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = tmp.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        final ArrayList<Clip> clips = new ArrayList<>();
        clips.add(new ImageSource().loadImage(photo.getAbsolutePath()));
        TextClip text = new TextClip("Hello", 0, 2500, 20, Color.WHITE, Typeface.DEFAULT, 200, 50);
        text.createView(activity);
        clips.add(text);

        final List<String> events = new ArrayList<>();
        final FNEditingManager manager = new FNEditingManager();
        manager.setOnEditingProcessListener(new EditingProcessListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(float progress) {
                events.add("progress");
            }

            @Override
            public void onError() {
                events.add("error");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        });
        // The trailing separator matters: the paths checked below are built by plain
        // concatenation, as in outputDir + "videoTmp".
        final String outputDir = tmp.getRoot().getAbsolutePath() + File.separator;
        // An exception thrown on another thread does not reach join, so the thread stores it here
        // for the assertion.
        final Throwable[] failure = new Throwable[1];
        // The overlay is drawn on the main looper while the export thread waits for it.
        Thread export = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.startEditing(EditingType.PHOTO_EDITING, clips, 1, outputDir, 1920, 1080);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        export.start();
        // join(20) bounds each wait to 20 ms so the loop returns to idling the main looper; a
        // plain join would keep the main looper from running the drawing that the export thread
        // waits for.
        while (export.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            export.join(20);
        }

        // Reaching the native call shows that everything before it ran; videoTmp and
        // overlayTmp/0.png are what that earlier work leaves behind.
        assertTrue(failure[0] instanceof UnsatisfiedLinkError);
        assertEquals("start", events.get(0));
        assertTrue(new File(outputDir + "videoTmp").isDirectory());
        assertTrue(new File(outputDir + "overlayTmp" + File.separator + "0.png").length() > 0);
    }
}
