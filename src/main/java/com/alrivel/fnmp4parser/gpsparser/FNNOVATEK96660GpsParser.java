/*
 * Extracts GPS fixes from the "gps " box under moov in a video file, read through an FNMP4Parser.
 * getGpsData opens the video, fetches the box contents, closes the parser and passes the byte
 * arrays to parseSamples. parseSamples keeps samples containing "freeGPS" and skips a 48-byte
 * header. It decodes fixed little-endian time, date, coordinate, speed and altitude fields into
 * one GpsParserData per sample, tagged with the video's path.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNMP4Parser;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.alrivel.fnmp4parser.utils.CoordinatesUtils;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class FNNOVATEK96660GpsParser extends FNGpsParser{
    private File videoFile;
    private FNMP4Parser mp4Parser = new FNMP4Parser();

    public FNNOVATEK96660GpsParser(File videoFile) {
        this.videoFile = videoFile;
    }
    /**
     * Each element must be a byte[], or the cast throws. Returns null when no element contains
     * "freeGPS".
     */
    private ArrayList parseSamples(ArrayList samplesData) {
        ArrayList gpsDatas = new ArrayList();
        for (int i = 0; i < samplesData.size(); i++) {
            String sample = new String((( byte[])samplesData.get(i)), 0, (( byte[])samplesData.get(i)).length);
            if (sample.contains("freeGPS")) {
                // Offsets below are relative to this 48-byte skip and span 4 bytes each: 0, 4 and
                // 8 are hour, minute and second; 12, 16 and 20 are year, month and day; 28
                // latitude, 32 longitude, 36 speed, 40 altitude.
                byte[] dataAfterHeader = Arrays.copyOfRange((( byte[])samplesData.get(i)), 48, (( byte[])samplesData.get(i)).length);
                String format_lon_min=String.valueOf(ByteUtils.bytesToFloat(dataAfterHeader, 32, 4, ByteOrder.LITTLE_ENDIAN));
                String format_lat_min=String.valueOf(ByteUtils.bytesToFloat(dataAfterHeader, 28, 4, ByteOrder.LITTLE_ENDIAN));
                // The degree width is the number of digits before the two whole-minute digits. An
                // empty part reads as 0.
                int lon_deg_len = Math.max(0, format_lon_min.indexOf('.') - 2);
                int lat_deg_len = Math.max(0, format_lat_min.indexOf('.') - 2);
                // Example: a latitude float of 3130.25 prints as "3130.25", with the dot at index
                // 4, so lat_deg_len is 2, giving degrees 31 and minutes 30.25.
                double sou_lon_hour= format_lon_min.substring(0, lon_deg_len).equals("")?0: Double.parseDouble(format_lon_min.substring(0,lon_deg_len));
                double sou_lon_min= format_lon_min.substring(lon_deg_len, format_lon_min.length()).equals("")?0: Double.parseDouble(format_lon_min.substring(lon_deg_len, format_lon_min.length()));
                double sou_lat_hour= format_lat_min.substring(0,lat_deg_len).equals("")?0: Double.parseDouble(format_lat_min.substring(0,lat_deg_len));
                double sou_lat_min= format_lat_min.substring(lat_deg_len, format_lat_min.length()).equals("")?0: Double.parseDouble(format_lat_min.substring(lat_deg_len, format_lat_min.length()));
                // Only degrees and minutes come from the sample; the third argument is always 0.
                double lon = CoordinatesUtils.SexagesimalConversionToLonlat(sou_lon_hour,sou_lon_min,0);
                double lat = CoordinatesUtils.SexagesimalConversionToLonlat(sou_lat_hour,sou_lat_min,0);
                float altitude = ByteUtils.bytesToFloat(dataAfterHeader, 40, 4, ByteOrder.LITTLE_ENDIAN);
                float speed = SpeedUtils.conversionSpeedkmhToms( ByteUtils.bytesToFloat(dataAfterHeader, 36, 4, ByteOrder.LITTLE_ENDIAN));
                // The year field is added to 2000 as an integer before concatenation, so 23
                // becomes "2023". No field is zero-padded.
                String datetime = ByteUtils.bytesToInt(dataAfterHeader, 12, 4, ByteOrder.LITTLE_ENDIAN)+2000+"-"
                        + ByteUtils.bytesToInt(dataAfterHeader, 16, 4, ByteOrder.LITTLE_ENDIAN)+"-"
                        + ByteUtils.bytesToInt(dataAfterHeader, 20, 4, ByteOrder.LITTLE_ENDIAN)+" "
                        + ByteUtils.bytesToInt(dataAfterHeader, 0, 4, ByteOrder.LITTLE_ENDIAN)+":"
                        + ByteUtils.bytesToInt(dataAfterHeader, 4, 4, ByteOrder.LITTLE_ENDIAN)+":"
                        + ByteUtils.bytesToInt(dataAfterHeader, 8, 4, ByteOrder.LITTLE_ENDIAN);
                long timeStamp = TimeUtils.conversionTimeToUnix(datetime);
                GpsParserData gpsParserData = new GpsParserData(lon, lat, altitude, speed, timeStamp, videoFile.getAbsolutePath());
                gpsDatas.add(gpsParserData);
            }
        }
        if (gpsDatas.size() == 0) {
            return null;
        }
        return gpsDatas;
    }

    @Override
    public ArrayList getGpsData() {
        if (null == videoFile || !videoFile.exists()) {
            return null;
        }
        mp4Parser.setDataSource(videoFile);
        // MP4 box types are four characters, so "gps " needs its trailing space. Despite the
        // variable name, the returned elements are byte arrays, not offsets.
        ArrayList freeGpsOffsets = mp4Parser.getBox("/moov/gps ",16);
        mp4Parser.close();
        if(freeGpsOffsets==null||freeGpsOffsets.size()==0){
            return null;
        }
        return parseSamples(freeGpsOffsets);

    }


}
