/*
 * Converts GPS records read by FNiCatchParser.getFromVideoEnd into GpsParserData entries for one
 * video file. getGpsData checks that the file exists, logs how many records were found and passes
 * them to toGpsData. It returns null when the file is missing or nothing is read.
 */
package com.alrivel.fnmp4parser.gpsparser;

import android.util.Log;

import com.alrivel.fnmp4parser.model.GpsParserData;
import com.alrivel.fnmp4parser.parser.FNiCatchParser;
import com.alrivel.fnmp4parser.parser.FNiCatchParser.GpsInfo;
import com.alrivel.fnmp4parser.utils.SpeedUtils;
import com.alrivel.fnmp4parser.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public class FNICATCHV35MGpsParser extends FNGpsParser {

    private static final String TAG = FNICATCHV35MGpsParser.class.getSimpleName();

    private FNiCatchParser parser = new FNiCatchParser();
    private File file;

    public FNICATCHV35MGpsParser(File file) {
        this.file = file;
    }

    private ArrayList toGpsData(ArrayList list) {
        ArrayList<GpsParserData> dataList = new ArrayList<>();
        // Coordinates are copied as they are, speed goes through conversionSpeedkmhToms, the time
        // string goes through convertDateTimeToUnix, and altitude is fixed at -1.
        for (GpsInfo data : (ArrayList<GpsInfo>) list) {
            double longitude = data.longitude;
            double latitude = data.latitude;
            float speed = SpeedUtils.conversionSpeedkmhToms(data.speed);
            long timestamp = TimeUtils.convertDateTimeToUnix(data.gpsTime);
            GpsParserData gpsData = new GpsParserData(longitude, latitude, -1, speed, timestamp, file.getAbsolutePath());
            dataList.add(gpsData);
        }
        return dataList.size() == 0 ? null : dataList;
    }

    @Override
    public ArrayList getGpsData() {
        ArrayList gpsList = null;
        if (file != null && file.exists()) {
            ArrayList list = parser.getFromVideoEnd(file);
            if (list != null && list.size() != 0) {
                Log.d(TAG, "Gps data count = " + list.size());
                gpsList = toGpsData(list);
            }
        }
        return gpsList;
    }
}
