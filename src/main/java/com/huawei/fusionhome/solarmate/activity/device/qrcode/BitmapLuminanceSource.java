/*
 * Adapts an Android Bitmap to ZXing's LuminanceSource by copying its pixels once into a row-major
 * buffer with one byte per pixel. getMatrix and getRow both serve that buffer.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {
    private byte bitmapPixels[];

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        this.bitmapPixels = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(data, 0, getWidth(), 0, 0, getWidth(), getHeight());
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the lowest 8 bits of each packed ARGB color, which is the blue
            // component; for example, 0xFF336699 becomes 0x99.
            this.bitmapPixels[i] = (byte) data[i];
        }
    }

    @Override
    public byte[] getMatrix() {
        // Returns the internal buffer itself, not a copy.
        return bitmapPixels;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // Row y begins at offset y × width; for example, with width 100, row 3 is bytes 300–399.
        // The caller's row array must hold at least width bytes.
        System.arraycopy(bitmapPixels, y * getWidth(), row, 0, getWidth());
        return row;
    }
}
