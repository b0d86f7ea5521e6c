/*
 * Turns a slice of a byte array into an int or a float in a chosen byte order, copying the slice
 * first so the caller's array is left untouched.
 */
package com.alrivel.fnmp4parser.utils;

import java.nio.ByteOrder;
import java.util.Arrays;

public class ByteUtils {

    private static int toUnsignedValue(byte value) {
        return (value & 0xff);
    }

    /**
     * Big-endian input is walked from its last byte, so the byte i places from the end is weighted
     * by 256^i: {0, 0, 1, 2} gives 2 + 1 * 256 = 258. Because += folds a double sum back into an
     * int, four bytes whose value reaches 2^31 or more give Integer.MAX_VALUE, never a negative
     * number.
     */
    private static int bytesToUnsignedInt(byte[] data, ByteOrder byteOrder) {
        int value = 0;
        for (int i = 0; i < data.length; i++) {
            byte b = (byteOrder == ByteOrder.BIG_ENDIAN) ? data[data.length - 1 - i] : data[i];
            value += toUnsignedValue(b) * Math.pow(256, i);
        }
        return value;
    }

    private static float bytesToFloatValue(byte[] data, ByteOrder byteOrder) {
        float value = 0;
        value = decodeFloat(data, byteOrder);
        return value;
    }

    /**
     * Bytes offset to offset+length-1 are used.
     */
    public static float bytesToFloat(byte[] bytes, int offset, int length, ByteOrder byteOrder) {
        float value = 0;
        // Arrays.copyOfRange pads with zeros when offset + length runs past the end of the array.
        byte[] data = Arrays.copyOfRange(bytes, offset, offset + length);
        value = bytesToFloatValue(data, byteOrder);
        return value;
    }

    public static int bytesToInt(byte[] bytes, int offset, int length, ByteOrder byteOrder) {

        byte[] data = Arrays.copyOfRange(bytes, offset, offset + length);
        int value = bytesToUnsignedInt(data, byteOrder);

        return value;
    }

    /**
     * Exactly the bytes at indexes 0 to 3 are combined, whatever the array's length, so a slice
     * shorter than four throws ArrayIndexOutOfBoundsException.
     */
    private static float decodeFloat(byte[] bytes, ByteOrder byteOrder) {
        long i = bytes[(byteOrder == ByteOrder.BIG_ENDIAN) ? 3 : 0] & 0xFF | (long) bytes[(byteOrder == ByteOrder.BIG_ENDIAN) ? 2 : 1] << 8 & 0xFFFF | (long) bytes[(byteOrder == ByteOrder.BIG_ENDIAN) ? 1 : 2] << 16
                & 0xFFFFFF | (long) bytes[(byteOrder == ByteOrder.BIG_ENDIAN) ? 0 : 3] << 24;
        return Float.intBitsToFloat((int) i);
    }
}
