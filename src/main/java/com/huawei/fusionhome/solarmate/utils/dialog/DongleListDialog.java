/*
 * Shows a titled list of name/value pairs in a dialog that its confirm view closes, with an
 * optional option line above the list. The caller passes the list through setItems to the adapter,
 * which keeps its own reference. Rows whose name equals the dongle title text are drawn as
 * headers. All other rows show a name, an optional remark and a value, with offline values in red.
 */
package com.huawei.fusionhome.solarmate.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * dongle设备列表对话框
 *
 */
public class DongleListDialog extends Dialog {
    private TextView titleView;
    private ListView listView;
    /**
     * Option line; setOption makes it visible, and nothing in this class hides it again.
     */
    private TextView optionView;
    private TextView sureButton;

    private DongleAdapter adapter;

    private Context context;

    /**
     * Theme 0 lets Dialog fall back to its default dialog theme.
     */
    public DongleListDialog(Context context) {
        this(context, 0);
    }

    public DongleListDialog(Context context, int theme) {
        super(context, theme);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.device_list2, null, false);
        listView = (ListView) view.findViewById(R.id.list);
        titleView = (TextView) view.findViewById(R.id.list_title);
        optionView = (TextView) view.findViewById(R.id.opt_name);
        adapter = new DongleAdapter();
        listView.setAdapter(adapter);
        sureButton = (TextView) view.findViewById(R.id.sure);
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DongleListDialog.this.dismiss();
            }
        });

        setContentView(view);
    }

    public void setTitle(String string) {
        titleView.setText(string);
    }

    /**
     * Makes the option view visible and sets its text.
     */
    public void setOption(String string) {
        optionView.setVisibility(View.VISIBLE);
        optionView.setText(string);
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

    /**
     * The adapter stores the list by reference and is notified, then it is attached to the list
     * view again.
     */
    public void setItems(List<NameValuePair> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    private class DongleAdapter extends BaseAdapter {

        /**
         * Starts as an empty list so the dialog can be drawn before setItems; a null passed later
         * still gives zero rows through getCount.
         */
        List<NameValuePair> items = new ArrayList<NameValuePair>();

        public void setItems(List<NameValuePair> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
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
            // No holder is kept, so the child views are looked up again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null, false);
            }
            NameValuePair item = null;
            // A position past the end leaves item null, and the row is returned as it was,
            // unchanged.
            if (position < items.size()) {
                item = items.get(position);
            }

            if (item != null) {
                TextView nameTV = (TextView) convertView.findViewById(R.id.name);
                TextView valueTV = (TextView) convertView.findViewById(R.id.value);
                TextView valueRemark = (TextView) convertView.findViewById(R.id.sndesp);
                TextView tvDongleTitle = (TextView) convertView.findViewById(R.id.dongle_title);
                LinearLayout llNameValue = (LinearLayout) convertView.findViewById(R.id.list_name_value);

                // A row whose name equals the dongle title text becomes a header, with the title
                // view shown and the name/value block hidden. Both visibilities are set in each
                // branch because a recycled row may come from the other kind.
                if (TextUtils.equals(item.name, context.getResources().getString(R.string.dongle_title))) {
                    tvDongleTitle.setVisibility(View.VISIBLE);
                    llNameValue.setVisibility(View.GONE);
                } else {
                    llNameValue.setVisibility(View.VISIBLE);
                    tvDongleTitle.setVisibility(View.GONE);
                    // The remark line is hidden when the remark is null or empty and shown with
                    // its text otherwise, resetting whatever a recycled row had.
                    if (item.remark == null || item.remark.equals("")) {
                        valueRemark.setVisibility(View.GONE);
                    } else {
                        valueRemark.setVisibility(View.VISIBLE);
                        valueRemark.setText(item.remark);
                    }
                    // When DeviceConfig.isInUsSeries("") is true, every "1" is removed from the
                    // name and written back into the item, so the caller's object keeps the
                    // shortened name; for example "Dongle 1" becomes "Dongle ".
                    if (DeviceConfig.isInUsSeries("")) {
                        if (item.name.contains("1")) {
                            item.name = item.name.replace("1", "");
                        }
                        nameTV.setText(item.name);
                    } else
                        nameTV.setText(item.name);

                    // Offline values are red and all others use text_dark; a null value shows as
                    // empty text so a recycled row does not keep its old value.
                    if (TextUtils.equals(item.value, context.getResources().getString(R.string.offline))) {
                        valueTV.setTextColor(Color.RED);
                        valueTV.setText(item.value);
                    } else {
                        valueTV.setTextColor(context.getResources().getColor(R.color.text_dark));
                        if (item.value != null) {
                            valueTV.setText(item.value);
                        } else {
                            valueTV.setText("");
                        }
                    }
                }
            }


            return convertView;
        }

    }
}
