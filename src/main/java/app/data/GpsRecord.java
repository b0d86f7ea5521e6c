/*
 * Holds one GPS fix and converts it to and from a comma-separated text form. serialize writes
 * eight fields and a trailing comma that String.split later discards. The eighth field starts with
 * "GPSFileName". parse picks a branch by field count: seven fields for text without a GPS file
 * name, eight for the standard form, and more when the video file name itself contains commas.
 * Empty or null names are written as "null" and mostly read back as "".
 */
package app.data;

public class GpsRecord implements Cloneable{

    private long recordId;
    private double longitude;
    private double latitude;
    private long time;
    private float bearing;
    private float speed;
    private String fileName;
    /**
     * Null when built with the seven-argument constructor.
     */
    private String gpsFileName;



    public GpsRecord(long recordId, double longitude, double latitude, long time, float bearing, float speed, String fileName) {
        this(recordId, longitude, latitude, time, bearing, speed, fileName, null);
    }

    public GpsRecord(long recordId, double longitude, double latitude, long time, float bearing, float speed, String fileName, String gpsFileName) {
        this.recordId = recordId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.time = time;
        this.bearing = bearing;
        this.speed = speed;
        this.fileName = fileName;
        this.gpsFileName = gpsFileName;
    }

    /**
     * 解析格式化字符串生成GpsRecord
     *
     * @param gpsStr 格式化字符串
     * @return GpsRecord
     */
    public static GpsRecord parse(String gpsStr) {

        // Null input returns null. Fewer than seven fields also leave the result null, and a
        // malformed number throws NumberFormatException.
        if (gpsStr == null) {
            return null;
        }
        String[] split = gpsStr.split(",");
        GpsRecord gpsRecord = null;
        // Seven fields: text without the GPS file name field, so gpsFileName stays null.
        if (split.length == 7) {

            gpsRecord = new GpsRecord(
                    Long.parseLong(split[0]),
                    Double.parseDouble(split[1]),
                    Double.parseDouble(split[2]),
                    Long.parseLong(split[3]),
                    Float.parseFloat(split[4]),
                    Float.parseFloat(split[5]),
                    !split[6].equals("null")?split[6]:""
            );
        } else if (split.length == 8 && split[7].startsWith("GPSFileName")) {

            // Text after the prefix, so "GPSFileNametrack.gps" gives "track.gps". Any field
            // containing "null" anywhere gives "".
            String GpsRecord;
            if (split[7].contains("null")) {
                GpsRecord = "";
            } else {
                GpsRecord = split[7].substring("GPSFileName".length(), split[7].length());
            }

            gpsRecord = new GpsRecord(
                    Long.parseLong(split[0]),
                    Double.parseDouble(split[1]),
                    Double.parseDouble(split[2]),
                    Long.parseLong(split[3]),
                    Float.parseFloat(split[4]),
                    Float.parseFloat(split[5]),
                    !split[6].equals("null")?split[6]:"",
                    GpsRecord
            );


        } else if (split.length > 7) {     //File Name 含有",", 把剩余部分拼接为文件名
            // Fields from index 6 up to the GPS file name field are joined back with the commas
            // that separated them. A trailing "GPSFileName" field sets the GPS file name.
            int end = split.length;
            // Splitting "1,2.0,3.0,4,0.0,0.0,a,b,GPSFileNamex," gives nine fields, which rebuild
            // fileName "a,b" and gpsFileName "x". Without the trailer, gpsFileName stays null, and
            // "null" is not mapped to "" here.
            String gpsFileName = null;
            if (split[end - 1].startsWith("GPSFileName")) {
                end--;
                gpsFileName = split[end].contains("null") ? "" : split[end].substring("GPSFileName".length());
            }
            String fileName = "";
            for (int i = 6; i < end; i++) {
                fileName += (i > 6 ? "," : "") + split[i];
            }

            gpsRecord = new GpsRecord(
                    Long.parseLong(split[0]),
                    Double.parseDouble(split[1]),
                    Double.parseDouble(split[2]),
                    Long.parseLong(split[3]),
                    Float.parseFloat(split[4]),
                    Float.parseFloat(split[5]),
                    fileName,
                    gpsFileName);

        }

        return gpsRecord;
    }

    /**
     * 把GPS数据转换成格式化的字符串
     *
     * @param gpsRecord 需要格式化的GPS数据
     * @return 格式化后字符串
     */
    public static String serialize(GpsRecord gpsRecord) {
        // Null in gives null out.
        if (gpsRecord == null)
            return null;
        StringBuilder sb = new StringBuilder();
        // The field order must match the indexes parse reads; the final comma is dropped again by
        // split.
        sb.append(gpsRecord.recordId).append(",")
                .append(gpsRecord.longitude).append(",")
                .append(gpsRecord.latitude).append(",")
                .append(gpsRecord.time).append(",")
                .append(gpsRecord.bearing).append(",")
                .append(gpsRecord.speed).append(",")
                .append(gpsRecord.fileName != null && !gpsRecord.fileName.equals("") ? gpsRecord.fileName : "null").append(",")
                .append("GPSFileName")
                .append(gpsRecord.gpsFileName != null && !gpsRecord.gpsFileName.equals("") ? gpsRecord.gpsFileName : "null").append(",");//第八个字段为gps文件名

        return sb.toString();
    }



    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Shallow copy; all fields are primitives or Strings.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "id: " + recordId + ", longitude: " + longitude + ", latitude: " + latitude + ", time: " + time + ", bearing: " + bearing + ", speed: " + speed + ", filename: " + (fileName != null && !fileName.equals("") ? fileName : "null") + ", gpsfilename: " + (gpsFileName != null && !gpsFileName.equals("") ? gpsFileName : "null");
    }
}
