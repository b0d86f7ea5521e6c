package com.alrivel.fnmp4parser.utils;

public class SpeedUtils {
    // Convert speed unit (cm/s to m/s)
    public static float conversionSpeedcmsToms(float speed) {
        float changefloat = 100.0f;
        // 250 cm/s gives 2.5 m/s.
        return speed / changefloat;

    }
    // Convert speed unit (km/h to m/s)
    public static float conversionSpeedkmhToms(float speed) {
        float changefloat = 1000.0f;
        float changefloat2 = 60 * 60;
        // 1000 m per km divided by 3600 s per hour: 36 km/h gives 10 m/s.
        return speed * changefloat / changefloat2;

    }
}
