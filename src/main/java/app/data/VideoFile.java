/*
 * Keeps a file's name, path, integer type code and duration for display, and formats the duration
 * as text. Other constructor arguments are accepted but dropped.
 */
package app.data;

/**
 * 文件信息
 */
public class VideoFile {

    public enum FileType {
        TYPE_FOLDER,
        TYPE_VIDEO,
        TYPE_PHOTO,
        TYPE_OTHER,
        TYPE_HIDE
    }

    /**
     * Treats duration as seconds: 3725 gives "01:02:05", 125 gives "02:05", and zero or a negative
     * value gives "00:00:00".
     */
    private String formatDuration(int duration) {
        if (duration > 0) {
            int hour = duration / 3600;
            int minute = duration % 3600 / 60;
            int second = duration % 60;
            return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second)
                    : String.format("%02d:%02d", minute, second);
        }
        return "00:00:00";
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return this.path;
    }

    private String name, path;
    private int type, duration;

    public String getDurationText() {
        return formatDuration(this.duration);
    }

    /**
     * Only name, type, path and duration are kept. gpsId, timeStamp and gpsRecord are not stored.
     */
    public VideoFile(long gpsId, String name, int type, long timeStamp, GpsRecord gpsRecord, int duration, String path) {
        this.name = name;
        this.type = type;
        this.path = path;
        this.duration = duration;
    }
}
