/*
 * Describes one entry of a media listing, built from a USB file, a local file or a path with date
 * and size, and classifies it by name into folder, video, photo, music, hidden or other. Per-file
 * metadata lives as empty marker files in a cache folder named from the path and timestamp, and
 * GPS tracks live in preferences under a path and timestamp key. Each constructor sets the path
 * and timestamp first, because the cache lookup and point loading are keyed on them. Points come
 * either from a TrackProvider query (loadPositions) or from GPS data parsed out of the video
 * itself (parseGpsData), and both save what they produce.
 */
package com.zenlavik.fnmulticam.file;

import android.media.MediaMetadataRetriever;

import com.coremedia.iso.boxes.UnknownBox;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.map.MapClientProxy;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.map.TrackProvider;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.util.DateUtil;
import com.alrivel.fnmp4parser.gpsparser.FNGpsParserManager;
import com.alrivel.fnmp4parser.model.GpsParserData;
import com.googlecode.mp4parser.util.Path;

import com.github.mjdev.libaums.fs.UsbFile;
import app.data.GpsRecord;
import app.device.net.Logger;
import com.coremedia.iso.IsoFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FileInfo {
    /**
     * The type of file
     */
    public enum FileType {
        TYPE_FOLDER, TYPE_VIDEO, TYPE_PHOTO, TYPE_MUSIC, TYPE_OTHER, TYPE_HIDE
    }

    /** Video mode type */
    public enum CameraMode {
        TYPE_NOT_DEFINE, TYPE_SINGLE_TOP, TYPE_SINGLE_BOTTOM, TYPE_DUAL_CAM
    }

    /**
     * Every check in typeOf lowercases the name first, so these entries are all lowercase and
     * match regardless of case. Hidden prefixes are tested against the start of the name, and the
     * other groups against its end.
     */
    private static final String[] videoExtensions = { ".mp4", ".mov", ".avi", ".ts" },
            photoExtensions = { ".jpg", ".jpeg" }, musicExtensions = { ".mp3" },
            hiddenPrefixes = { ".", "misc/", "system volume information/" },
            eventFolders = { "event/", "emergency/" };

    /** Resolution read from the cache info, null if not indexed. */
    public String resolution;

    /** A duration in second of this video media, maybe -1 if not indexed video*/
    public int duration = -1;

    /** Maybe -1 if not indexed video*/
    public int frameRate = -1;

    /** Download/play flag read from the cache info; "0" means downloadable,
     * null if not indexed. */
    public String downloadPlay;

    /** Emergency video flag*/
    public boolean emergency;

    /**ms */
    public long timestamp;

    /** the name, no path, of this {@link FileInfo}. */
    public String name;

    /** the path to which this {@link FileInfo} refers. */
    public String path;

    /** the size in bytes of this {@link FileInfo}. */
    public long size;

    /** the type of this {@link FileInfo}. Can be directory, photo,
     * video, etc
     * @see com.zenlavik.fnmulticam.file.FileInfo.FileType */
    public FileType type;

    public ArrayList<GpsRecord> gpsPoints;

    public UsbFile entry;

    private File file;

    public boolean dirty;
    public boolean hasPoints;
    public boolean pinned;
    public boolean inUse;
    public boolean indexed; // basic information indexed
    public boolean cached;


    public long startOffset = -1;
    public long endOffset = -1;

    public FileInfo replacement;
    public boolean cacheExists;

    /**
     * For a USB entry, directories get a trailing "/" on both name and path, and their size is
     * forced to 0. The local file is looked up under AppContext.dcimDir by name only. indexed is
     * set without reading any cache.
     */
    public FileInfo(UsbFile entry, String path) {
        String name = entry.getName();
        boolean d = entry.isDirectory();
        if (d)
            name += "/";
        this.name = name;
        this.path = (d) ? path + entry.getName() + "/" : path + entry.getName();
        this.entry = entry;
        timestamp = entry.lastModified();
        size = entry.isDirectory() ? 0 : entry.getLength();
        emergency = false;
        type = typeOf(this.name);

        // Only the name, not the USB path, is used here, so entries with equal names in different
        // USB folders map to the same local file.
        file = new File(AppContext.dcimDir, this.name);
        indexed = true;
        hasPoints = loadStoredPoints();
        Logger.debug("FileInfo", "create FileInfo : " + this.toString());
    }

    /**
     * The absolute path gets a trailing "/" for directories, matching the other constructors. The
     * cache is read after path and timestamp are set. A replaceTime_ marker can move timestamp,
     * and loadStoredPoints then uses the moved value.
     */
    public FileInfo(File f) {
        path = f.getAbsolutePath();
        boolean d = f.isDirectory();
        if (d) {
            name = f.getName() + "/";
            path += "/";
        }
        else
            name = f.getName();
        timestamp = f.lastModified();
        size = f.length();
        entry = null;
        emergency = false;
        type = typeOf(name);

        this.file = f;
        if (this.cacheExists = readCacheInfo())
            indexed = true;
        hasPoints = loadStoredPoints();
        readVideoMetadata(f, this.type);
    }

    /**
     * The date string must follow "yyyy-MM-dd HH:mm:ss". Type and path are set before isEmergency
     * is called, because that method reads both. Event files map to dcimDir + "EMERGENCY", and all
     * other files map to dcimDir.
     */
    public FileInfo(String path, String date, long size, boolean emergency) {
        name = path.endsWith("/") ? new File(path).getName() + "/" : new File(path).getName();
        this.path = path;
        entry = null;
        timestamp = DateUtil.parseDate(date, "yyyy-MM-dd HH:mm:ss");
        this.size = size;
        this.emergency = emergency;
        type = typeOf(name);

        file = isEmergency() ? new File(AppContext.dcimDir + "EMERGENCY", name) : new File(AppContext.dcimDir, name);
        if (this.cacheExists = readCacheInfo())
            indexed = true;
        hasPoints = loadStoredPoints();
    }

    /**
     * Order decides ties. A hidden prefix wins over everything, and a trailing "/" wins over an
     * extension. For example, "MISC/a.jpg" becomes "misc/a.jpg" and is hidden, "clip.mp4/" is a
     * folder, and "a.JPG" is a photo.
     */
    public static FileType typeOf(String name) {
        name = name.toLowerCase();
        for (String h : hiddenPrefixes)
            if (name.startsWith(h))
                return FileType.TYPE_HIDE;
        if (name.endsWith("/"))
            return FileType.TYPE_FOLDER;
        for (String e : videoExtensions)
            if (name.endsWith(e))
                return FileType.TYPE_VIDEO;
        for (String e : photoExtensions)
            if (name.endsWith(e))
                return FileType.TYPE_PHOTO;
        for (String e : musicExtensions)
            if (name.endsWith(e))
                return FileType.TYPE_MUSIC;
        return FileType.TYPE_OTHER;
    }

    /**
     * Two infos are equal when both timestamp and path match. Name, size and type play no part.
     */
    @Override
    public boolean equals(Object object){
        if(!(object instanceof FileInfo)) {
            return false;
        }
        FileInfo info = (FileInfo) object;
        if(info.timestamp != timestamp) {
            return false;
        }
        if(info.path == null || !info.path.equals(this.path)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "path: " + this.path + ", name: " + name +
                ", date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp) + ", size: " + this.size +
                (resolution != null ? ", resolution: " + resolution : "") +
                (duration > -1 ? ", duration: " + duration : "") +
                (downloadPlay != null ? ", downloadPlay: " + downloadPlay : "");
    }

    /**
     * Compares the raw value with the enum ordinals. For example, 3 gives TYPE_DUAL_CAM, and any
     * value outside 1..3 gives TYPE_NOT_DEFINE.
     */
    private CameraMode modeOf(int mode) {
        CameraMode defined = CameraMode.TYPE_NOT_DEFINE;
        if(mode == CameraMode.TYPE_SINGLE_TOP.ordinal())
            defined = CameraMode.TYPE_SINGLE_TOP;
        else if(mode == CameraMode.TYPE_SINGLE_BOTTOM.ordinal())
            defined = CameraMode.TYPE_SINGLE_BOTTOM;
        else if(mode == CameraMode.TYPE_DUAL_CAM.ordinal())
            defined = CameraMode.TYPE_DUAL_CAM;
        return defined;
    }

    /**
     * Only existing video files are opened. The mp4parser box at /moov/trak/otus is read, and its
     * last byte is taken as the camera mode. A missing box or any parse error is logged and
     * otherwise ignored.
     */
    private void readVideoMetadata(File f, FileType type) {
        if (f != null && f.exists() && type.equals(FileInfo.FileType.TYPE_VIDEO)) {
            try {
                IsoFile isoFile = new IsoFile(f.getAbsolutePath());
                UnknownBox box = (UnknownBox) Path.getPath(isoFile, "/moov/trak/otus");
                if (box != null) {
                    ByteBuffer metadata = isoFile.getByteBuffer(box.getOffset(), box.getSize());
                    // the last byte of the box holds the camera mode
                    modeOf(metadata.get((int) box.getSize() - 1));
                } else {
                    Logger.error("FileInfo", f.getAbsolutePath() + " has no /moov/trak/otus box");
                }
                isoFile.close();
            } catch (Exception e) {
                Logger.error("FileInfo", f.getAbsolutePath() + ", " + e.getMessage());
            }
        }
    }

    /**
     * Scans a cache folder for marker files. "info_" markers must split on "_" into exactly 6
     * tokens, and any other shape is deleted. For example, "info_1920x1080_60_30_0_false" yields
     * resolution 1920x1080, duration 60, frameRate 30, downloadPlay "0" and emergency false. A bad
     * number leaves that field at its previous value.
     */
    private boolean readInfoFiles(File cacheFolder) {
        if (!cacheFolder.exists())
            return false;
        boolean found = false;
        File[] infoFiles = cacheFolder.listFiles();
        if (infoFiles != null) {
            for (File f : infoFiles) {
                String fileName = f.getName();
                if (fileName.startsWith("info_")) {
                    String[] tokens = fileName.split("_");
                    if (tokens.length == 6) {
                        resolution = tokens[1].equals("null") ? null : tokens[1];
                        try {
                            duration = Integer.parseInt(tokens[2]);
                        } catch (NumberFormatException e) { }
                        try {
                            frameRate = Integer.parseInt(tokens[3]);
                        } catch (NumberFormatException e) { }
                        downloadPlay = tokens[4].equals("null") ? null : tokens[4];
                        emergency = Boolean.parseBoolean(tokens[5]);
                        found = true;
                    } else // corrupted
                        f.delete();
                } else if (fileName.startsWith("replaceTime_")) {
                    try {
                        timestamp = Long.parseLong(fileName.replace("replaceTime_", ""));
                        found = readInfoFiles(new File(AppContext.cacheDir + "cache/" + path.replace("/", "_").replace(".", "_") + "_"
                                + timestamp));
                        if (found) break;
                    } catch (NumberFormatException e) {}
                }
            }
        }
        return found;
    }


    /**
     * Without a replacement, all metadata is encoded into an "info_" marker name in this file's
     * cache folder. With one, a "replaceTime_" marker is written in the folder keyed on the
     * current timestamp, and only then are the replacement's timestamp and metadata copied in. The
     * folder path is built before the copy, so the marker lands under the old key.
     */
    private boolean writeCacheFile(FileInfo replacement) {
        try {
            File info;
            if (replacement == null)
                info = new File(AppContext.cacheDir + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + timestamp + "/"
                        + "info_" + resolution + "_" + duration + "_" + frameRate + "_" + downloadPlay + "_" + emergency);
            else {
                info = new File(AppContext.cacheDir + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + timestamp + "/"
                        + "replaceTime_" + replacement.timestamp);
                this.timestamp = replacement.timestamp;
                this.resolution = replacement.resolution;
                this.duration = replacement.duration;
                this.frameRate = replacement.frameRate;
                this.downloadPlay = replacement.downloadPlay;
                this.emergency = replacement.emergency;
            }
            if (!info.getParentFile().exists() && !info.getParentFile().mkdirs())
                return false;
            // createNewFile returns false when the marker already exists, so in that case
            // cacheExists becomes false and indexed is not set here.
            if (cacheExists = info.createNewFile())
               indexed = true;
            return cacheExists;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the preference entry for path plus timestamp, and returns whatever PreferenceHelper
     * reports for that removal.
     */
    private boolean hasStoredEntry() {
        return PreferenceHelper.removeGpsKey(this.path + "_" + this.timestamp);
    }


    /**
     * Stored points are GpsRecord strings joined with "|". String.split drops the trailing empty
     * piece. Input made only of separators gives zero pieces, and that case returns false.
     */
    private boolean loadStoredPoints() {
        String stored = PreferenceHelper.getGpsString(this.path + "_" + this.timestamp, null);
        if (stored != null) {
            String[] points = stored.split("\\|");
            if (points.length < 1)
                return false;
            gpsPoints = new ArrayList<GpsRecord>();
            for (String point : points)
                gpsPoints.add(GpsRecord.parse(point));
            return true;
        }
        return false;
    }

    /**
     * Writes every point followed by "|" under the key formed from the local file's absolute path
     * and the timestamp. Returns false when the list is null or empty.
     */
    private boolean saveGpsPoints() {
        if (gpsPoints != null) {
            String joined = "";
            for (GpsRecord point : gpsPoints)
                joined += GpsRecord.serialize(point) + "|";
            if (!joined.equals(""))
                return PreferenceHelper.putGpsString(this.file.getAbsolutePath() + "_" + timestamp, joined);
        }
        return false;
    }

    /**
     * An explicit flag from the cache info decides first, and only "0" means downloadable. With no
     * flag, every non-video is downloadable, and a video is downloadable only when it did not come
     * from a USB entry.
     */
    public boolean isDownloadable() {
        if (this.downloadPlay != null)
            return this.downloadPlay.equals("0");
        return !this.type.equals(FileType.TYPE_VIDEO) || this.entry == null;
    }

    /**
     * Delegates to writeCacheFile, so this info takes over the replacement's timestamp and
     * metadata and the old cache key gets a redirect marker.
     */
    public boolean replaceWith(FileInfo file) {
        return writeCacheFile(file);
    }

    /**
     * Pinned files, files with GPS points and files in use are kept.
     */
    public boolean isDeletable() {
        return !(pinned || hasPoints || inUse);
    }

    public boolean needsThumb() {
        return !getThumbDir().exists() && !pinned;
    }

    /**
     * Deletes the cache folder when it exists and then clears the stored GPS entry. If deletion
     * fails, the && short-circuits and the GPS entry is left in place.
     */
    public boolean isCleanable() {
        File f = new File(AppContext.cacheDir + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + timestamp);
        return (!f.exists() || FileManager.getInstance().deleteRecursive(f)) && hasStoredEntry();
    }

    public File getFile() {
        return this.file;
    }

    /**
     * The cache subfolders share the key path, with "/" and "." replaced by "_", plus "_" and the
     * timestamp. For example, "DCIM/a.mp4" at 1000 gives "cache/DCIM_a_mp4_1000".
     */
    public File getFileCacheDir() {
        return new File(AppContext.cacheDir + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + timestamp + "/fileCache");
    }

    public File getThumbDir() {
        return new File(AppContext.cacheDir + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + timestamp + "/thumb");
    }

    public File getThumbCacheDir() {
        return new File(AppContext.cacheDir + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + timestamp + "/thumbCache");
    }

    /**
     * Folders are never emergency. Any other file is emergency when its lowercased path contains
     * "event/" or "emergency/" anywhere.
     */
    public boolean isEmergency() {
        if (type == FileType.TYPE_FOLDER)
            return false;
        String lowCase = path.toLowerCase();
        for (String folder : eventFolders) {
            if (lowCase.contains(folder))
                return true;
        }
        return false;
    }

    /**
     * True when the local File resolves to the same absolute location as path, as it does for the
     * File constructor.
     */
    public boolean isAtOriginalPath() {
        return new File(path).getAbsoluteFile().equals(file.getAbsoluteFile());
    }


    /**
     * timestamp is treated as the end of the recording, and the query window reaches back from it.
     */
    public boolean loadPositions() {
        boolean shift = MapSettings.getInstance(AppContext.getAppContext())
                .get(MapSettings.SettingKey.POSITION_SHIFT, false);
        TrackProvider mProvider = MapClientProxy.getInstance(AppContext.getInstance());
        if (type.equals(FileInfo.FileType.TYPE_VIDEO)) {
            // Clips of 5 s or longer query exactly their own duration. For example, 60 s at
            // timestamp T queries T-60000..T.
            if (duration >= 5) {
                gpsPoints = mProvider.queryTrack(path, timestamp - duration * 1000, timestamp, shift);
            } else {
                gpsPoints = mProvider.queryTrack(path, timestamp - 4 * 1000, timestamp, shift);
                if (gpsPoints != null) {
                    int limit = duration > 0 ? (duration + 1) : 1;
                    while (gpsPoints.size() > limit)
                        gpsPoints.remove(0);
                }
            }
        } else if (type.equals(FileInfo.FileType.TYPE_PHOTO)) {
            // A photo queries the 5 s before its timestamp and keeps only the newest point.
            gpsPoints = mProvider.queryTrack(path, timestamp - 5000, timestamp, shift);
            if (gpsPoints != null) {
                while (gpsPoints.size() > 1)
                    gpsPoints.remove(0);
            }
        }
        if (gpsPoints != null && gpsPoints.size() > 0) {
            saveGpsPoints();
            return true;
        }
        return false;
    }

    public boolean parseGpsData() {

        // Only videos carry GPS data that can be parsed. The result is resampled to one point per
        // second of video length.
        if (type.equals(FileInfo.FileType.TYPE_VIDEO)) {
            ArrayList<GpsParserData> gpsData = new FNGpsParserManager().getGpsData(file);
            if (gpsData != null && gpsData.size() != 0) {
                try {
                    int ms, index;
                    // With no cached duration, the length comes from MediaMetadataRetriever in
                    // milliseconds and is divided by 1000, truncating to whole seconds.
                    if (duration < 0) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(file.getAbsolutePath());
                        ms = (int) (Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
                    } else
                        ms = duration;
                    index = 0;
                    gpsPoints = new ArrayList<>();
                    // iGpsTime is the next target time, starting at the first sample. When the
                    // current sample is at or after the target, that sample is taken, and the
                    // target is rounded up to the next whole second. For example, 12345 becomes
                    // 13000.
                    long iGpsTime = gpsData.get(index).getTime();
                    // one point per second of video
                    for (int i = 0; i < ms; i++) {
                        if (iGpsTime - gpsData.get(index).getTime() <= 0) {
                            gpsPoints.add(new GpsRecord(0, gpsData.get(index).getLongitude(), gpsData.get(index).getLatitude(),
                                    gpsData.get(index).getTime(), gpsData.get(index).getBearing(), gpsData.get(index).getSpeed(),
                                    gpsData.get(index).getFileName(), gpsData.get(index).getGpsFileName()));
                            iGpsTime += 1000 - iGpsTime % 1000;
                        } else {
                            // Otherwise the index moves forward to the first sample at or after
                            // the target. It stops at the last sample, so when samples run out the
                            // final one is repeated for the remaining seconds.
                            while (gpsData.get(index).getTime() - iGpsTime < 0 && index != gpsData.size() - 1) {

                                index += 1;
                            }
                            gpsPoints.add(new GpsRecord(0, gpsData.get(index).getLongitude(), gpsData.get(index).getLatitude(),
                                    gpsData.get(index).getTime(), gpsData.get(index).getBearing(), gpsData.get(index).getSpeed(),
                                    gpsData.get(index).getFileName(), gpsData.get(index).getGpsFileName()));
                            iGpsTime += 1000;
                        }
                    }
                    if (gpsPoints != null && gpsPoints.size() > 0) {
                        saveGpsPoints();
                        return true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    /**
     * Reads the cache folder keyed by the current path and timestamp. It can change timestamp
     * through a replaceTime_ redirect.
     */
    public boolean readCacheInfo() {
        return readInfoFiles(new File(AppContext.cacheDir + "cache/" + path.replace("/", "_").replace(".", "_") + "_" + timestamp));
    }

    /**
     * Creates the "info_" marker from the current metadata fields. Returns false if that marker
     * already exists or the folder cannot be created.
     */
    public boolean createCacheInfo() {
        return writeCacheFile(null);
    }

}
