/*
 * Runs thumbnail-saving jobs for media files one at a time. enqueue adds a task to a list that
 * every instance shares. processNext takes the first idle task once no other task is running, and
 * a worker thread looks the key up through the TransferManager before saving a thumbnail with
 * BitmapUtil. Results come back through the owning instance's SaveCallback on the main thread.
 * When a task ends it is removed under the class lock and processNext runs again, so the shared
 * list drains in order. The static list, the running count and each task's running flag are only
 * changed while the MediaSaveQueue class lock is held.
 */
package com.zenlavik.fnmulticam.remote.transfer;

import android.graphics.Bitmap;

import app.transfer.TransferManager;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.util.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaSaveQueue {
    /**
     * Static, so tasks from every instance wait in one list in insertion order, and each task's
     * owner decides which callback receives its result.
     */
    private static final ArrayList<SaveTask> queue = new ArrayList();
    /**
     * Number of tasks being processed right now; nextTask refuses to hand out another task while
     * this is 1 or more.
     */
    private static int runningCount = 0;
    private TransferManager transferManager;
    private SaveCallback callback;

    /**
     * One pending or running save. owner ties it to the queue whose TransferManager and callback
     * handle it. running marks a task already given to a worker, so nextTask skips it and cancel
     * leaves it alone.
     */
    private class SaveTask {
        public MediaSaveQueue owner;
        public Object tag;
        public File file;
        public String key;
        public long duration;
        public int width;
        public int height;
        public Bitmap.CompressFormat format;
        public int quality;
        public boolean running = false;

        public SaveTask(MediaSaveQueue mediaSaveQueue, Object tag, File file, String key, long duration, int width, int height, Bitmap.CompressFormat format, int quality) {
            this.owner = mediaSaveQueue;
            this.tag = tag;
            this.file = file;
            this.key = key;
            this.duration = duration;
            this.width = width;
            this.height = height;
            this.format = format;
            this.quality = quality;
        }
    }

    public interface SaveCallback {
        void onSaved(boolean success, Object tag, File file, String key, long size, long fileLength, HashMap info);
    }

    public MediaSaveQueue(TransferManager transferManager) {
        this.transferManager = transferManager;
    }

    /**
     * Delivers the outcome on the main thread, where a null thumbnailResult means failure. On
     * success the file's current length is passed as both size and fileLength, along with a map
     * holding resolution, e.g. "1920x1080", and, for video keys only, duration. On failure size is
     * 0, fileLength is -1 and the map is empty. With no callback set, the result is dropped.
     */
    private void notifyResult(final SaveTask saveTask, final BitmapUtil.ThumbnailResult thumbnailResult) {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (MediaSaveQueue.this.callback != null) {
                    HashMap<String, String> extraInfo;
                    if (thumbnailResult != null) {
                        extraInfo = new HashMap();
                        if (FileInfo.typeOf(saveTask.key) == FileInfo.FileType.TYPE_VIDEO) {
                            extraInfo.put("duration", String.valueOf(thumbnailResult.duration));
                        }
                        extraInfo.put("resolution", thumbnailResult.width + "x" + thumbnailResult.height);
                        MediaSaveQueue.this.callback.onSaved(true, saveTask.tag, saveTask.file, saveTask.key, saveTask.file.length(), saveTask.file.length(), extraInfo);
                        return;
                    }
                    MediaSaveQueue.this.callback.onSaved(false, saveTask.tag, saveTask.file, saveTask.key, 0, -1, new HashMap());
                }
            }
        });
    }

    // Only one task is processed at a time across all queues.
    private static synchronized SaveTask nextTask() {
        if (runningCount >= 1 || queue.size() <= 0) {
            return null;
        }
        for (int i = 0; i < queue.size(); i++) {
            SaveTask saveTask = queue.get(i);
            if (!saveTask.running) {
                runningCount++;
                saveTask.running = true;
                return saveTask;
            }
        }
        return null;
    }

    /**
     * Starts at most one worker thread. If a task is already running or none is idle, it just
     * returns, and the running worker picks up the next task when it finishes.
     */
    private void processNext() {
        final SaveTask saveTask = nextTask();
        if (saveTask != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Looks the key up first. Only errorCode 0 leads on to saving, and that
                    // result's "param" value, as a string, goes to saveMediaThumbnail together
                    // with the task's duration, size, format and quality.
                    HashMap apiResult = MediaSaveQueue.this.transferManager.getByNameAndKey(saveTask.key, null);
                    if (apiResult.get("errorCode").equals(Integer.valueOf(0))) {
                        MediaSaveQueue.this.notifyResult(saveTask, BitmapUtil.saveMediaThumbnail(saveTask.file, apiResult.get("param").toString(), saveTask.duration, saveTask.width, saveTask.height, saveTask.format, saveTask.quality));
                    } else {
                        MediaSaveQueue.this.notifyResult(saveTask, null);
                    }
                    // The task stays in the list until notifyResult has been called. Only then is
                    // it removed and the running slot freed, under the same class lock that
                    // nextTask and enqueue use.
                    synchronized (MediaSaveQueue.class) {
                        saveTask.running = false;
                        MediaSaveQueue.queue.remove(saveTask);
                        // Written under the same lock that guards nextTask.
                        MediaSaveQueue.runningCount = MediaSaveQueue.runningCount - 1;
                    }
                    // Chains on to the next idle task, so the list keeps draining without needing
                    // another enqueue call.
                    MediaSaveQueue.this.processNext();
                }
            }).start();
        }
    }

    /**
     * True while a task from any instance is being processed, because the count is shared by all
     * instances.
     */
    public static boolean isBusy() {
        return runningCount > 0;
    }

    public void setCallback(SaveCallback callback) {
        this.callback = callback;
    }

    /**
     * Ignores the call if this instance already has a task with the same key, whether running or
     * not, so the first tag and settings win. Otherwise it appends the task and tries to start
     * processing, which does nothing while another task is running.
     */
    public void enqueue(Object tag, File file, String key, long duration, int width, int height, Bitmap.CompressFormat format, int quality) {
        synchronized (MediaSaveQueue.class) {
            int i = 0;
            while (i < queue.size()) {
                SaveTask saveTask = queue.get(i);
                if (saveTask.owner != this || !saveTask.key.equals(key)) {
                    i++;
                } else {
                    return;
                }
            }
            SaveTask saveTask2 = new SaveTask(this, tag, file, key, duration, width, height, format, quality);
            queue.add(saveTask2);
        }
        processNext();
    }

    /**
     * Removes only tasks that belong to this instance and have not started, so a running task
     * still finishes and reports its result. A null key removes all such tasks, stepping i back
     * after each removal so the element that shifts into place is not skipped. A non-null key
     * removes the first match and stops.
     */
    public void cancel(String key) {
        synchronized (MediaSaveQueue.class) {
            int i = 0;
            while (i < queue.size()) {
                SaveTask saveTask = queue.get(i);
                if (saveTask.owner == this && !saveTask.running) {
                    if (key == null) {
                        queue.remove(i);
                        i--;
                    } else if (key.equals(saveTask.key)) {
                        queue.remove(i);
                        return;
                    }
                }
                i++;
            }
        }
    }
}
