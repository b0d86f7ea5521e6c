/*
 * Reads a video file's duration off the binding path and stores it on its VideoItem through
 * setCategoryId, where the adapter reads it back with getCategoryId. GalleryAdapter starts it on a
 * RealmWorkerThread with the row position when that value is null. On success it passes a
 * VideoDurationNotifier to post so the row is rebound.
 */
package com.alrivel.doweing.gallery.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.VideoItem;

class VideoDurationLoader extends RealmThreadTask {
    final GalleryAdapter adapter;
    final CachedFile file;
    final Context context;
    final int position;

    VideoDurationLoader(GalleryAdapter adapter, CachedFile file, Context context, int position) {
        this.adapter = adapter;
        this.file = file;
        this.context = context;
        this.position = position;
    }

    @Override
    public void run() {
        // The cast sits outside the try, but the adapter only starts this task when the file is a
        // VideoItem that exists.
        VideoItem videoItem = (VideoItem) file;

        try {
            Uri videoUri = Uri.parse(videoItem.getLocalFile().getAbsolutePath());

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, videoUri);
            // A null duration makes parseInt throw, and the catch absorbs it. The value then stays
            // null, nothing is posted, and the next bind retries.
            videoItem.setCategoryId(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

            post(new VideoDurationNotifier(this));
        } catch (Exception e) {
            // The duration stays unset when the metadata cannot be read
        }
    }
}
