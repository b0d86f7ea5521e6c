/*
 * Reads an audio file's duration off the binding path and stores it on its AudioItem through
 * setRange. GalleryAdapter starts it on a RealmWorkerThread with the row position when an
 * AudioItem has no range yet. On success it passes an AudioDurationNotifier to post so that row is
 * rebound.
 */
package com.alrivel.doweing.gallery.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.RealmThreadTask;

class AudioDurationLoader extends RealmThreadTask {
    final GalleryAdapter adapter;
    final CachedFile file;
    final Context context;
    final int position;

    AudioDurationLoader(GalleryAdapter adapter, CachedFile file, Context context, int position) {
        this.adapter = adapter;
        this.file = file;
        this.context = context;
        this.position = position;
    }

    @Override
    public void run() {
        // The cast sits outside the try, but the adapter only starts this task once missingFile is
        // false, and that requires an AudioItem.
        AudioItem audioItem = (AudioItem) file;
        try {
            Uri audioUri = Uri.parse(audioItem.getLocalFile().getAbsolutePath());

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, audioUri);
            // A null duration makes parseInt throw, and the catch absorbs it. The range then stays
            // null, nothing is posted, and the next bind starts another load.
            audioItem.setRange(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

            post(new AudioDurationNotifier(this));
        } catch (Exception e) {
            // The duration stays unset when the metadata cannot be read
        }
    }
}
