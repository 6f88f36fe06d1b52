/*
 * Looks up a soft-cached bitmap under the thumbnail path, or under the source path when there is
 * none. On a miss it decodes on a new thread to at most 256 px a side, falling back to the source
 * picture when the thumbnail cannot be decoded. Cache writes and the callback run on the main
 * looper; the callback always gets sourcePath as its one extra parameter and can get a null
 * bitmap.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode.base;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads grid thumbnails off the main thread and keeps them while memory allows. The thumbnail
 * file is used when there is one, otherwise the picture is decoded small.
 */
public class BitmapCache {
    private static final int THUMB_SIDE = 256;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Soft references let the VM drop bitmaps under memory pressure; a cleared entry counts as a
     * miss.
     */
    private final Map<String, SoftReference<Bitmap>> cache = new HashMap<>();

    public interface ImageCallback {
        void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
    }

    public void displayBmp(final ImageView imageView, final String thumbPath, final String sourcePath,
                           final ImageCallback callback) {
        // With neither path set, nothing loads and the callback is never called.
        if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
            return;
        }
        final String key = TextUtils.isEmpty(thumbPath) ? sourcePath : thumbPath;
        SoftReference<Bitmap> reference = cache.get(key);
        if (reference != null && reference.get() != null) {
            callback.imageLoad(imageView, reference.get(), sourcePath);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Bitmap decoded = Bimp.decode(key, THUMB_SIDE);
                // The equals check stops a second decode of the same file when there was no
                // thumbnail path.
                if (decoded == null && !TextUtils.isEmpty(sourcePath) && !key.equals(sourcePath)) {
                    decoded = Bimp.decode(sourcePath, THUMB_SIDE);
                }
                final Bitmap bitmap = decoded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed decode is not cached, so the next call tries again.
                        if (bitmap != null) {
                            cache.put(key, new SoftReference<>(bitmap));
                        }
                        callback.imageLoad(imageView, bitmap, sourcePath);
                    }
                });
            }
        }.start();
    }
}
