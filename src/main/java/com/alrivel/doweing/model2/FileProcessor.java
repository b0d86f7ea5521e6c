/*
 * Uploads a local file and reports progress and the outcome to a FileProgressListener, shrinking
 * pictures first to fit 1080x1920 and saving them as JPEG in the app cache, so the smaller copy is
 * what gets sent. Files.uploadFiles does the transfer using the token supplier from
 * AuthTokenHolder. TransferListener forwards progress; on success a FileInfoTask on a
 * RealmWorkerThread builds a CachedFile from the returned info and posts a FileInfoCallback that
 * hands it to the listener. On any failure the listener gets an error and a null CachedFile.
 * queryFiles separately turns local files into CachedFile entries on a worker thread and posts the
 * list to a ListKeyCallback.
 */
package com.alrivel.doweing.model2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.api.Files;
import app.api.model.ApiError;
import app.api.model.FileInfo;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.util.Tracker.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileProcessor extends AuthTokenHolder {

  static final String TAG = "";

  /**
   * Compresses pictures before sending them; other files are sent as they are.
   */
  public static void compressFile(
      final Context context, final File localFile, final com.alrivel.doweing.data.callback.FileProgressListener listener) {
    if (context == null) {
      throw new IllegalArgumentException("context == null");
    }
    else if (localFile == null) {
      throw new IllegalArgumentException("localFile == null");
    }
    else if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }

    // The picture check goes by file name only; for pictures the compressed copy, not the
    // original, is uploaded and later reported back as the local file.
    if (CachedFile.detectMediaType(localFile.getName()) == com.alrivel.doweing.enums.MediaType.PICTURE){
      File compressed = compressPicture(context, localFile, 1080, 1920);
      if (compressed != null) {
        Logger.debug(TAG, "CompressTools: onSuccess() ");
        sendFile(compressed, listener);
      }
      else {
        Logger.debug(TAG, "CompressTools: onFail() ");
        // Compression failure is reported at once on the calling thread, with the original file
        // and no CachedFile; nothing is uploaded.
        listener.onFileReady(com.alrivel.doweing.api.ApiError.ofCode(-2013), localFile, null);
      }
    }
    else {
      sendFile(localFile, listener);
    }
  }

  /**
   * Scales a picture down to fit maxWidth x maxHeight and writes it as JPEG into the cache folder.
   * Returns null when the picture cannot be read or written.
   */
  private static File compressPicture(Context context, File localFile, int maxWidth, int maxHeight) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // This first pass reads only the dimensions without allocating pixels; an unreadable or
    // non-picture file leaves outWidth or outHeight at zero or below.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      return null;
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = 1;
    // The sample size doubles only while both halved sides stay at or above the box: for
    // 8000x6000, 2 gives 4000x3000, but 4 would give a height of 1500 below 1920, so it stops at
    // 2.
    while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
        && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
      options.inSampleSize *= 2;
    }
    Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
    if (bitmap == null) {
      return null;
    }
    // The scale never exceeds 1, so small pictures are not enlarged: a 4000x3000 decode gives
    // min(0.27, 0.64) = 0.27 and ends near 1080x810.
    float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
    if (scale < 1f) {
      bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
          Math.round(bitmap.getHeight() * scale), true);
    }
    // The output name comes from the source name, so a later picture with the same name overwrites
    // this cache file.
    File file = new File(context.getCacheDir(), "compressed_" + localFile.getName());
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Output is always JPEG at quality 90, whatever the source format was.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    catch (IOException e) {
      return null;
    }
    return file;
  }

  /**
   * Query cached file information.
   *
   * @param localFiles    - The local file instances.
   * @param queryCallback - Callback listener.
   */
  public static void  queryFiles(final File[] localFiles, final ListKeyCallback queryCallback) {
    if (localFiles == null) {
      throw new IllegalArgumentException("localFiles == null");
    }
    else if (queryCallback == null) {
      throw new IllegalArgumentException("listener == null");
    }

    // Create worker thread and run the task.
    new RealmWorkerThread(new RealmThreadTask() {
      @Override
      public void run() {
        final Tracker.Event event = Tracker.newEvent();
        final ArrayList<CachedFile> cached = new ArrayList<>();
        // One CachedFile per input in array order; an empty array still delivers an empty list.
        for (File file : localFiles) {
          cached.add(CachedFile.fromLocalFile(file));
        }
        post(new Runnable() {
          @Override
          public void run() {
            event.record(TAG, "queryFiles: fileSize: " + cached.size());
            // The list goes to the callback through post with a null error.
            queryCallback.onDataReady(null, cached);
          }
        });
      }
    }).start();
  }

  private static void sendFile(File localFile, final FileProgressListener listener) {
    if (localFile == null) {
      throw new IllegalArgumentException("localFile == null");
    }
    else if (listener == null) {
      throw new IllegalArgumentException("listener == null");
    }
    // Create transfer listener and start upload.
    File[] localFiles = new File[] {localFile};
    // The upload always carries exactly one file, and the TransferListener keeps that same file to
    // report back.
    Files.uploadFiles(
        localFiles, new TransferListener(listener, localFile), getTokenSupplier());
  }

  /**
   * Transfer listener for {@code uploadFiles()}.
   */
  static final class TransferListener implements Files.UploadCallback {

    final FileProgressListener listener;

    final File localFile;

    TransferListener(FileProgressListener listener, File localFile) {
      this.listener = listener;
      this.localFile = localFile;
    }

    @Override
    public void onProgress(int percent) {
      this.listener.onProgress(percent);
    }

    @Override
    public void onResult(boolean success, FileInfo[] fileInfos, ApiError apiError) {
      if (success) {
        // Success is finished on a RealmWorkerThread where the CachedFile is built; failure goes
        // straight to the listener on the callback's thread.
        new RealmWorkerThread(new FileInfoTask(TransferListener.this, fileInfos)).start();
      }
      else { // Result is failed, deliver error.
        listener.onFileReady(com.alrivel.doweing.api.ApiError.fromResponse(apiError), localFile, null);
      }
    }

    /**
     * Special task object to build the cached file of the transferred file on the realm worker thread.
     */
    static class FileInfoTask extends RealmThreadTask {

      final TransferListener transferListener; // Cache for instance to be used in nested class.

      final FileInfo[] fileInfos;

      FileInfoTask(TransferListener transferListener, FileInfo[] fileInfos) {
        this.transferListener = transferListener;
        this.fileInfos = fileInfos;
      }

      @Override
      public void run() {
        Tracker.Event event = Tracker.newEvent();
        // Only the first FileInfo is read, matching the single file that sendFile uploads.
        final CachedFile file = CachedFile.fromSocialFile(fileInfos[0]);
        post(new FileInfoCallback(this, event, file));
      }

      /**
       * Special callback to request UI thread for notify to caller that the file information was queried.
       */
      static class FileInfoCallback implements Runnable {

        final FileInfoTask task; // Cache for outer class.

        final Event event;

        final CachedFile file;

        FileInfoCallback(FileInfoTask task, Event event, CachedFile file) {
          this.task = task;
          this.event = event;
          this.file = file;
        }

        @Override
        public void run() {
          event.record(TAG, "newFiles: fileObj: " + file);
          TransferListener outer = task.transferListener;
          // The listener receives the file that was actually uploaded, which for pictures is the
          // compressed copy.
          outer.listener.onFileReady(null, outer.localFile, file);
        }
      }
    }
  }
}
