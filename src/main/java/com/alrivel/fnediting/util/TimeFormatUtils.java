package com.alrivel.fnediting.util;

import android.util.Log;

import java.math.BigDecimal;

public class TimeFormatUtils {
    /**
     * Subtracts using BigDecimal to avoid floating point rounding errors.
     */
    public static float subtract(float v1, float v2){
        BigDecimal b1 = new BigDecimal(Float.toString(v1));
        BigDecimal b2 = new BigDecimal(Float.toString(v2));
        return b1.subtract(b2).floatValue();
    }

    /**
     * Provide (relatively) accurate floating point division.
     */
    public static float divideWithScale(float v1, float v2, int scale){
        if (scale<0){
            Log.d("TimeUtil","The scale must be a positiveinteger or zero");
            return 0;
        }
        BigDecimal b1 = new BigDecimal(Float.toString(v1));
        BigDecimal b2 = new BigDecimal(Float.toString(v2));
        return b1.divide(b2,scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Formats a time in seconds as minutes and seconds, e.g. 1:05.5
     */
    public static String formatTime(float time) {
        int min = 0;
        while (time >= 60.0f) {
            min++;
            time = subtract(time, 60.0f);
        }
        if (time < 10.0f) {
            return min + ":0" + time;
        } else {
            return min + ":" + time;
        }
    }
}
