package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The one photo slot of a single-photo QR-sheet import.
 */
public class MySingleGridAdapter extends MyGridAdapter {
    public MySingleGridAdapter(Context context, Bitmap[] photo) {
        super(context, photo);
    }
}
