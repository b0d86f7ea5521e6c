/*
 * The encoder is one shared instance whose bitmap size is fixed when it is created. Each encode
 * call builds a fresh zxing writer and hint map, then copies the resulting bit matrix into ARGB
 * pixels.
 */
package com.alrivel.doweing.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a black-on-white QR code bitmap (zxing), sized to a third of the screen width.
 */
public class QrCodeEncoder {

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static QrCodeEncoder instance;
    private final int size;

    private QrCodeEncoder(Context context) {
        // Two thirds of the screen width, never below 200 px. With integer division, 1080 px gives
        // 1080 / 3 * 2 = 720, and 1000 px gives 333 * 2 = 666. The size is computed once, so a
        // later rotation or display change does not alter it.
        size = Math.max(200, context.getResources().getDisplayMetrics().widthPixels / 3 * 2);
    }

    public static synchronized QrCodeEncoder getInstance(Context context) {
        if (instance == null)
            instance = new QrCodeEncoder(context.getApplicationContext());
        return instance;
    }

    public Bitmap encode(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets text outside ASCII be encoded. The margin hint asks for a one-module quiet
        // border.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        // The bitmap dimensions are read back from the matrix rather than assumed to equal size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
