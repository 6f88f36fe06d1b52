package com.huawei.fusionhome.solarmate.activity.device.qrcode.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Picked pictures decoded at most 1000 px a side. A path gives the same bitmap until it is
 * recycled, so a caller can recycle what it got.
 */
public class Bimp {
    private static final int MAX_SIDE = 1000;
    private static final Map<String, Bitmap> BITMAPS = new HashMap<>();

    private Bimp() {
    }

    public static synchronized Bitmap revitionImageSize(String path) {
        Bitmap bitmap = BITMAPS.get(path);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        bitmap = decode(path, MAX_SIDE);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        BITMAPS.put(path, bitmap);
        return bitmap;
    }

    /**
     * Decodes the picture sampled down by powers of two until neither side exceeds maxSide; null
     * when it cannot be decoded.
     */
    static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        while (options.outWidth / scale > maxSide || options.outHeight / scale > maxSide) {
            scale *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }
}
