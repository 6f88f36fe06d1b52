/*
 * Turns an array of bitmaps into one image cell per array element for a GridView, including
 * elements that are null.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.huawei.fusionhome.R;

/**
 * Photo slots of a QR-sheet import: a slot shows its thumbnail, an empty slot the add button.
 * The adapter shows the array itself, so a changed slot needs only notifyDataSetChanged.
 */
public class MyGridAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The adapter holds the caller's array rather than a copy, so filling a slot in place shows up
     * on the next redraw.
     */
    private final Bitmap[] photos;

    public MyGridAdapter(Context context, Bitmap[] photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        // Every slot counts, filled or empty, so the grid always has as many cells as the array
        // has elements.
        return photos.length;
    }

    @Override
    public Object getItem(int position) {
        return photos[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every cell this adapter makes is an ImageView, so any recycled cell of that type is
        // reused.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // The cell height is a quarter of the screen width, for example 270 px on a 1080 px wide
        // screen, while the width fills the column.
        imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDisplayMetrics().widthPixels / 4));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Layout, scale type and image are all set again on each call, because a recycled cell may
        // have shown a different slot.
        if (photos[position] != null) {
            imageView.setImageBitmap(photos[position]);
        } else {
            imageView.setImageResource(R.drawable.add_model_btn);
        }
        return imageView;
    }
}
