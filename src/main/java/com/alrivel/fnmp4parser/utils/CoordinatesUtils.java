/*
 * Combines a sexagesimal triple into one decimal value: 30, 15 and 36 give 30 + (900 + 36) / 3600
 * = 30.26.
 */
package com.alrivel.fnmp4parser.utils;

public class CoordinatesUtils {

    public static double SexagesimalConversionToLonlat(double head, double tail, double second) {

        return head + (tail * 60 + second) / 3600;

    }
}
