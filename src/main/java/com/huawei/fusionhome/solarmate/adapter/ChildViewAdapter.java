package com.huawei.fusionhome.solarmate.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Fills a vertical LinearLayout directly, with no scrolling recycler, so every row stays as a
 * child view.
 */
public abstract class ChildViewAdapter {
    private LinearLayout container = null;

    public ChildViewAdapter(LinearLayout linearLayout) {
        container = linearLayout;
        container.setOrientation(LinearLayout.VERTICAL);
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public abstract int getCount();

    public void refresh() {
        int count = getCount();
        int oldChildCount = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View convertView = container.getChildAt(i);
            View v = getView(i, convertView, container);
            // Existing children are updated in place, and only views for new positions are added.
            // getView must return the convertView it was given, because a different view would
            // never be attached.
            if (i >= oldChildCount) {
                container.addView(v, i);
            }
        }
        int removedCount = container.getChildCount();
        // 从末尾移除多余的子视图，避免下标移位
        for (int i = removedCount - 1; i >= count; i--) {
            container.removeViewAt(i);
        }
    }
}
