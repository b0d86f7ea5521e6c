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
     * duration is in seconds. 3725 gives "01:02:05" and 125 gives "02:05". Zero or negative gives
     * the three-part "00:00:00".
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
        return type2;
    }

    public String getPath() {
        return this.path;
    }

    private String name, path;
    private int type2, duration2;

    public String getDurationText() {
        return formatDuration(this.duration2);
    }

    /**
     * Only name, type, path and duration are kept. The path comes from the format argument. gpsId,
     * timeStamp and gpsRecord are not stored.
     */
    public VideoFile(long gpsId, String name, int type3, long timeStamp, GpsRecord gpsRecord, int duration3, String format) {
        this.name = name;
        this.type2 = type3;
        this.path = format;
        this.duration2 = duration3;
    }
}
