/*
 * Shows a titled list of name/value pairs in a dialog that its confirm view closes. setItems
 * stores the list, and the adapter reads that field to draw one name and one value per row. A
 * value equal to the offline text is coloured red.
 */
package com.huawei.fusionhome.solarmate.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.NameValuePair;

import java.util.List;

/**
 * 信息列表对话框
 *
 */
public class InfoListDialog extends Dialog {
    private TextView titleView;
    private ListView listView;
    private TextView sureButton;

    /**
     * Held by reference from setItems; null shows no rows.
     */
    private List<NameValuePair> items;
    private InfoAdapter adapter;
    private Context context;

    /**
     * Theme 0 lets Dialog fall back to its default dialog theme.
     */
    public InfoListDialog(Context context) {
        this(context, 0);
    }

    public InfoListDialog(Context context, int theme) {
        super(context, theme);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.device_list2, null, false);

        titleView = (TextView) view.findViewById(R.id.list_title);
        listView = (ListView) view.findViewById(R.id.list);
        adapter = new InfoAdapter();
        listView.setAdapter(adapter);
        sureButton = (TextView) view.findViewById(R.id.sure);

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoListDialog.this.dismiss();
            }
        });

        setContentView(view);
    }

    /**
     * An overload taking a String that writes to the layout's title view, since the window title
     * bar is removed.
     */
    public void setTitle(String string) {
        titleView.setText(string);
    }

    public void setItems(List<NameValuePair> items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the window height to the display width in pixels, keeps the theme's width, then shows
     * the dialog.
     */
    public void showSquare() {
        LayoutParams windowAttrs = getWindow().getAttributes();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        windowAttrs.height = display.getWidth();
        getWindow().setAttributes(windowAttrs);
        show();
    }

    private class InfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list yields zero rows, so getView is not reached before setItems.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is cached as the row's tag, so child views are looked up only when a row
            // is first inflated.
            InfoItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null, false);
                holder = new InfoItemHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (InfoItemHolder) convertView.getTag();
            }
            NameValuePair item = items.get(position);
            if (item != null) {
                // The colour is chosen from getValue while the text below comes from the value
                // field; both colours are set explicitly so a recycled row does not keep red.
                if (item.getValue().equals(context.getResources().getString(R.string.offline))) {
                    holder.valueView.setTextColor(Color.RED);//设置字体颜色为红色
                } else {
                    holder.valueView.setTextColor(Color.BLACK);
                }
                holder.nameView.setText(item.name);
                holder.valueView.setText(item.value);
            }

            return convertView;
        }

    }

    /**
     * Name and value views of one row, stored as that row's tag.
     */
    class InfoItemHolder {
        TextView nameView;
        TextView valueView;
    }
}
