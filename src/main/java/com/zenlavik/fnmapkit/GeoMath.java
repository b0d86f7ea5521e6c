package com.zenlavik.fnmapkit;

/**
 * Math functions that don't have proper counterparts, or that are significantly faster than their
 * counterparts when our inputs are in radians.
 */
class GeoMath {

    /**
     * Returns the inverse haversine of {@code x}: an angle such that {@code haversine(result) == x},
     * where {@code 0.0 ≤ x ≤ 1.0}, computed as <code>2 * asin(sqrt(x))</code>.
     */
    static double inverseHaversine(double x) {
        // An x outside [0, 1] makes sqrt or asin return NaN.
        return 2 * Math.asin(Math.sqrt(x));
    }

    //相關api - Math.IEEEremainder C++ : remainder
    // 這個方法的計算與Java中方法 % 的結果，會因為負值的關係會有些許差異
    static double positiveModulo(double dividend, double divisor) {
        // Java % keeps the dividend's sign: -30 % 360 = -30, then (-30 + 360) % 360 = 330. The
        // result lies in [0, divisor) for a positive divisor.
        double result = dividend % divisor;
        return (result + divisor) % divisor;
    }

    /** Returns the haversine of the angle between two points, given their latitudes and longitude difference. */
    static double haversineDistance(double lat1, double lat2, double lng) {
        // All inputs are in radians. lng is the longitude difference.
        return haversine(lat1 - lat2) + haversine(lng) * Math.cos(lat1) * Math.cos(lat2);
    }

    static double haversine(double radians) {
        final double sinHalf = Math.sin(radians * 0.5f);
        return sinHalf * sinHalf;
    }

    static double wrapToRange(double value, double min, double max) {
        // Values already in [min, max) pass unchanged. Example: 190 in [-180, 180) gives
        // positiveModulo(370, 360) = 10, and 10 - 180 = -170.
        return value >= min && value < max ? value : positiveModulo(value - min, max - min) + min;
    }
}
