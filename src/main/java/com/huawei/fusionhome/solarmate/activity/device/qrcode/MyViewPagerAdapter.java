/*
 * Creates an ImageView for a photo path when the pager asks for a page and removes it when the
 * pager drops that page. The view itself serves as the page key.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * One page per photo path, each showing the photo scaled to the screen width.
 */
public class MyViewPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<String> paths;

    public MyViewPagerAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of failing.
        return paths == null ? 0 : paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // getBitmapByWidth is called with addedScaling 1, so sampling is one step coarser than the
        // screen width needs: a 4000 px photo on a 1080 px screen gets 4000/1080 = 3, plus 1, so
        // 4. An undecodable file yields null and a blank page.
        imageView.setImageBitmap(PhotoUtils.getBitmapByWidth(paths.get(position),
                context.getResources().getDisplayMetrics().widthPixels, 1));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
