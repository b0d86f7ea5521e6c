/*
 * Base type for cached media records held in Realm, plus the routing that turns a remote FileInfo
 * or a local File into the right subclass. Both factory methods classify the name with
 * detectMediaType and hand off to the Picture, VideoItem, AudioItem or FileRecord lookup for that
 * type, with FileRecord taking every name that matches no known suffix. Subclasses expose the
 * file's name, location, remote url, size and time through the abstract getters, and CACHE_DIR is
 * the shared folder FileRecord uses for files that arrive by url.
 */
package com.alrivel.doweing.model2;

import android.os.Environment;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.enums.MediaType;

import io.realm.RealmObject;

import app.api.model.FileInfo;

import java.io.File;
import java.io.Serializable;

public abstract class CachedFile<T extends RealmObject> extends RealmObjectHolder<T> {

    // Image: .jpg, .jpeg, .png
    private static final String[] IMAGE_EXTENSIONS = new String[] {".jpg", ".jpeg", ".png"};

    // Audio: .mp3, .wav
    private static final String[] AUDIO_EXTENSIONS = new String[] {".mp3", ".wav"};

    // Video: .mp4, .mov, .avi, .ts
    private static final String[] VIDEO_EXTENSIONS = new String[] {".mp4", ".mov", ".avi", ".ts"};

    /**
     * Built once when the class loads, from the external storage root and the app's package name,
     * so the application context must already exist by then; the path ends in
     * Android/data/<package>/cache/file/.
     */
    static final File CACHE_DIR = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Android/data/"
                + MyApplication.getAppContext().getPackageName()
                + "/cache/file/");

    CachedFile(boolean isAdded,
               Class<T> clazz, String keyField, Serializable keyValue, T obj) {
        super(isAdded, clazz, keyField, keyValue, obj);
    }

    static CachedFile fromSocialFile(FileInfo socialFileObj) {
        if (socialFileObj == null)
            throw new IllegalArgumentException("socialFileObj == null");

        // The type comes from the filename field while only the url is passed on, so the name
        // decides which subclass is used but not which record is found.
        switch (CachedFile.detectMediaType(socialFileObj.filename)) {
            case PICTURE:
                return Picture.getOrCreateRemote(socialFileObj.url);
            case VIDEO:
                return VideoItem.fromRemoteUrl(socialFileObj.url);
            case AUDIO:
                return AudioItem.findByRemoteUrl(socialFileObj.url);
            default:
                return FileRecord.findByRemoteUrl(socialFileObj.url);
        }
    }

    static CachedFile fromLocalFile(File localFile) {
        if (localFile == null)
            throw new IllegalArgumentException("localFile == null");

        // Same routing as fromSocialFile, but keyed on the local name and handing the whole File
        // to the subclass lookup.
        switch (CachedFile.detectMediaType(localFile.getName())) {
            case PICTURE:
                return Picture.getOrCreateLocal(localFile);
            case VIDEO:
                return VideoItem.findByLocalFile(localFile);
            case AUDIO:
                return AudioItem.findByLocalFile(localFile);
            default:
                return FileRecord.findByLocalFile(localFile);
        }
    }

    /**
     * Lower-cases the name, then tests image, audio and video suffixes in that order and returns
     * on the first hit; for example "Clip.MP4" becomes "clip.mp4" and matches ".mp4" for VIDEO,
     * while "notes.txt" matches nothing and falls to FILE.
     */
    public static MediaType detectMediaType(String fileName) {
        fileName = fileName.toLowerCase();

        for (String ext : CachedFile.IMAGE_EXTENSIONS) {
            if (fileName.endsWith(ext))
                return MediaType.PICTURE;
        }

        for (String ext : CachedFile.AUDIO_EXTENSIONS) {
            if (fileName.endsWith(ext))
                return MediaType.AUDIO;
        }

        for (String ext : CachedFile.VIDEO_EXTENSIONS) {
            if (fileName.endsWith(ext))
                return MediaType.VIDEO;
        }

        return MediaType.FILE;
    }

    public abstract String getFileName();

    public abstract File getLocalFile();

    public abstract String getRemoteUrl();

    public abstract long getSize();

    public abstract long getLastModified();

    public abstract boolean isLocalOnly();
}
