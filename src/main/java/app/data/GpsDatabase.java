package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.util.ArrayList;

import geo.location.CoordTransform;

public class GpsDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily on the first getInstance call and returned to every later caller.
     */
    private static GpsDatabase gpsDatabase;
    private final static String DATABASE_NAME = "LinkinEyes.db";
    /**
     * 默认数据库版本号
     */
    private final static int DATABASE_VERSION = 1;

    /**
     * Held only around insert; the query path never takes it.
     */
    private final static Object lock = new Object();

    /**
     * 构造方法
     */
    private GpsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the Context passed on the first call is used; later calls return the cached helper and
     * ignore their argument.
     */
    public static GpsDatabase getInstance(Context context) {
        if (gpsDatabase == null) {
            gpsDatabase = new GpsDatabase(context);
        }
        return gpsDatabase;
    }

    /**
     * 插入GPS记录
     *
     * @param longitude gps记录经度
     * @param latitude  gps记录纬度
     * @param bearing   方向
     * @param speed     速度
     * @param time      gps记录时间
     * @param fileName  gps记录对应的视频文件名
     * @return id 插入后对应的记录id
     */
    public long insertRecord(double longitude, double latitude, float bearing, float speed, long time, String fileName) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Rounds half-up to six decimals before storing, so 116.3974567 is stored as 116.397457.
        contentValues.put("longitude", new BigDecimal(longitude).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());
        contentValues.put("latitude", new BigDecimal(latitude).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue());
        contentValues.put("bearing", bearing);
        contentValues.put("speed", speed);
        contentValues.put("timestamp", time);
        contentValues.put("filename", fileName);
        // Serializes inserts from threads that share this helper.
        synchronized (lock) {
            return database.insert("GPS_DATA", null, contentValues);
        }
    }

    /**
     * 查询指定时间段内的gps记录，返回的数据一个时间戳对应一条记录
     *
     * @param path       查询文件原始路径
     * @param start      开始时间戳
     * @param end        结束时间戳
     * @param calibrated 是否需要校正坐标
     * @return 当前时间段内可显示的gps记录列表
     */
    public ArrayList<GpsRecord> queryRecords(String path, long start, long end, boolean calibrated) {
        // Number of one-second slots the result must fill; start 0 and end 2500 give 2500/1000 + 1
        // = 3.
        int size = (int) ((end - start) / 1000) + 1;

        SQLiteDatabase database = getReadableDatabase();
        StringBuilder queryByFileName = new StringBuilder();
        int index = path.lastIndexOf("/");
        String filename;
        if (index >= 0) {
            filename = path.substring(index + 1);
        } else {
            filename = path;
        }
        queryByFileName.append("SELECT * FROM ")
                .append("GPS_DATA")
                .append(" where ")
                .append("filename")
                .append(" = ?;");

        StringBuilder queryByTimeStamp = new StringBuilder();
        // Start and end are written as literal numbers, giving the half-open range start <=
        // timestamp < end.
        queryByTimeStamp.append("SELECT * FROM ")
                .append("GPS_DATA")
                .append(" WHERE ")
                .append("timestamp")
                .append(" >= ")
                .append(start)
                .append(" AND ")
                .append("timestamp")
                .append(" < ")
                .append(end)
                .append(";");


        Cursor cursor = null;
        //播放时传进来的路径可能是 file:// 开头的形式，此时先按文件名查询
        try {
            if (path.substring(0, 7).equals("file://")) {
                cursor = database.rawQuery(queryByFileName.toString(), new String[]{filename});
                if(cursor != null) {
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        cursor = database.rawQuery(queryByTimeStamp.toString(), null);
                    }
                }
            } else {
                cursor = database.rawQuery(queryByTimeStamp.toString(), null);
            }

            // Reused output buffer for every transform call. Latitude is passed first and
            // longitude second, and farr[1] is then read as the longitude and farr[0] as the
            // latitude.
            double[] farr = new double[2];
            ArrayList<GpsRecord> records = new ArrayList<>();
            GpsRecord lastRecord = null;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // The first row must be less than 60 seconds after start, or the whole query
                // returns null. For example, start 1000 and a first timestamp of 62000 give 61
                // seconds.
                if ((cursor.getDouble(5) - start) / 1000.0 < 60) {
                    if (calibrated) {
                        CoordTransform.transform(cursor.getDouble(2), cursor.getDouble(1), farr);

                        // Cursor columns follow the onCreate order: 0 id, 1 longitude, 2 latitude,
                        // 3 bearing, 4 speed, 5 timestamp, 6 filename.
                        lastRecord = new GpsRecord(cursor.getLong(0),
                                farr[1],
                                farr[0],
                                cursor.getLong(5),
                                cursor.getFloat(3),
                                cursor.getFloat(4),
                                cursor.getString(6));

                    } else {
                        lastRecord = new GpsRecord(cursor.getLong(0),
                                cursor.getDouble(1),
                                cursor.getDouble(2),
                                cursor.getLong(5),
                                cursor.getFloat(3),
                                cursor.getFloat(4),
                                cursor.getString(6));
                    }
                    records.add(lastRecord);
                    while (cursor.moveToNext()) {

                        if (calibrated) {
                            CoordTransform.transform(cursor.getDouble(2), cursor.getDouble(1), farr);
                            lastRecord = new GpsRecord(cursor.getLong(0),
                                    farr[1],
                                    farr[0],
                                    cursor.getLong(5),
                                    cursor.getFloat(3),
                                    cursor.getFloat(4),
                                    cursor.getString(6));
                        } else {
                            lastRecord = new GpsRecord(cursor.getLong(0),
                                    cursor.getDouble(1),
                                    cursor.getDouble(2),
                                    cursor.getLong(5),
                                    cursor.getFloat(3),
                                    cursor.getFloat(4),
                                    cursor.getString(6));
                        }

                        records.add(lastRecord);
                    }
                } else {
                    return null;
                }

                // Each record is repeated until the list reaches its own second offset + 1. With
                // start 0 and records at 0 ms and 3000 ms, the first fills slot 0 and the second
                // fills slots 1 to 3. A second record within the same second gets a zero or
                // negative count and is dropped.
                ArrayList<GpsRecord> result = new ArrayList<>();
                if (records.size() > 0) {
                    for (GpsRecord record : records) {

                        int targetSize = (int)((record.getTime()-start)/1000)+1;
                        int eClipSize = targetSize - result.size();
                        for(int i=0;i<eClipSize;i++){
                            result.add(record);
                        }
                    }

                    // Pads the tail up to size with the last row read; if rows run past end, the
                    // list is left longer than size.
                    int extraSize = size - result.size();
                    for (int i = 0; i < extraSize; i++) {
                        result.add(lastRecord);
                    }
                }
                return result;
            }

            // No rows at all gives null, not an empty list.
            return null;
        } finally {
            // Runs on every return path, including the early null returns.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        StringBuilder sql = new StringBuilder();
        // queryRecords reads this table by column index, so a change to the column order here must
        // be matched there.
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append("GPS_DATA")
                .append("(")
                .append(" id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(" longitude DOUBLE,")
                .append(" latitude DOUBLE,")
                .append("bearing FLOAT,")
                .append("speed FLOAT,")
                .append("timestamp INTEGER,")
                .append("filename VARCHAR(20)")
                .append(");");
        sqLiteDatabase.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ")
                .append("VIDEO_DATA")
                .append("(")
                .append(" id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("filename VARCHAR(40), ")
                .append("filetype INTEGER, ")
                .append("timestamp INTEGER, ")
                .append("gps_data_id INTEGER, ")
                .append("FOREIGN KEY(gps_data_id) REFERENCES ")
                .append("VIDEO_DATA")
                .append("(id)")
                .append(");");
        sqLiteDatabase.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE " + "GPS_DATA");
    }
}
