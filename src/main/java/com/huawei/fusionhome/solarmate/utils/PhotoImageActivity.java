/*
 * Shows one image resource, passed as the int extra "resimage", in a zoomable view and closes the
 * activity on a single tap.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.ZoomImageView2;

/**
 *
 * Description: 展示可缩放的图片，单击后关闭
 *
 */

public class PhotoImageActivity extends FragmentActivity {
    private final String TAG = "PhotoImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_image);

        // 0 doubles as "no image": a missing extra, a null intent or a failed read leaves it 0, so
        // the layout shows with no image and no tap-to-close listener.
        int resId = 0;
        if (null != getIntent()) {
            try {
                resId = getIntent().getIntExtra("resimage", 0);
            } catch (Exception e) {
                Logger2.logException(TAG, "getIntExtra Exception", e);
            }
        } else {
            Logger2.info(TAG, "NullPointerException happened to getIntent");
        }

        if (0 != resId) {
            ZoomImageView2 iv = (ZoomImageView2) findViewById(R.id.myimage);
            iv.setImageResource(resId);
            iv.setListener(new ZoomImageView2.OnZoomImageViewSingleClickListener() {
                @Override
                public void onClick() {
                    finish();
                }

            });
        }
    }
}
