/*
 * Shows a titled list of meter readings in a dialog that its confirm view closes. Each row has a
 * label and one or more value texts. The caller sets the title and items, then calls show or
 * showSquare. The adapter reads the dialog's items field directly, so a call to setItems redraws
 * the rows. Rows are laid out by whether their name contains the status, grid voltage or grid
 * current label. When the first value of the first item is the offline text, non-status rows show
 * "NA". Current readings get an arrow for their sign and are rounded to two decimals.
 */
package com.huawei.fusionhome.solarmate.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.NamedStringList;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.List;

/**
 * 电表参数列表对话框
 *
 */
public class AmmeterListDialog extends Dialog {
    /**
     * Title, list and confirm views come from the device_list2 layout inflated in the constructor
     * and are never replaced afterwards.
     */
    private TextView titleView;
    private ListView listView;
    private TextView sureButton;

    /**
     * Rows read by the adapter, held by reference; null gives an empty list, and later changes to
     * the caller's list appear on the next redraw.
     */
    private List<NamedStringList> items;
    private AmmeterAdapter adapter;
    private Context context;

    /**
     * Theme 0 lets Dialog fall back to its default dialog theme.
     */
    public AmmeterListDialog(Context context) {
        this(context, 0);
    }

    public AmmeterListDialog(Context context, int theme) {
        super(context, theme);
        // The no-title feature must be requested before setContentView below, because Android
        // rejects feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.device_list2, null, false);

        titleView = (TextView) view.findViewById(R.id.list_title);
        listView = (ListView) view.findViewById(R.id.list);
        adapter = new AmmeterAdapter();
        listView.setAdapter(adapter);
        sureButton = (TextView) view.findViewById(R.id.sure);

        // The confirm view only closes the dialog; no result is passed back to the caller.
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmmeterListDialog.this.dismiss();
            }
        });

        setContentView(view);
    }

    /**
     * Overloads Dialog.setTitle rather than overriding it: String arguments reach this method and
     * set the layout's own title view, since the window title bar was removed in the constructor.
     */
    public void setTitle(String string) {
        titleView.setText(string);
    }

    /**
     * Stores the list without copying and asks the adapter to redraw, since the adapter reads this
     * field on every call.
     */
    public void setItems(List<NamedStringList> items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the window height to the display width in pixels and leaves the width as the theme sets
     * it, then shows the dialog; use it in place of show to get that size.
     */
    public void showSquare() {
        LayoutParams windowAttrs = getWindow().getAttributes();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        windowAttrs.height = display.getWidth();
        getWindow().setAttributes(windowAttrs);
        show();
    }

    private class AmmeterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list yields zero rows, so getView is not reached before setItems supplies
            // data.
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
            // Recycled rows keep their holder as a tag, so findViewById runs once per inflated
            // row.
            AmmeterItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item2, null, false);
                holder = new AmmeterItemHolder();
                holder.valueLayout = (LinearLayout) convertView.findViewById(R.id.ll_value);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (AmmeterItemHolder) convertView.getTag();
            }
            NamedStringList item = items.get(position);
            if (item == null)
                return null;

            // w is the left arrow's minimum width. Plain values get a left margin of w + 20 so
            // they line up with current values, which carry a drawable of that width plus 20 of
            // padding instead of a margin.
            int w = context.getResources().getDrawable(R.drawable.arrow_left).getMinimumWidth();
            // A recycled row still holds the previous row's value views, so they are cleared
            // before new ones are added.
            holder.valueLayout.removeAllViews();

            // Status rows always show their first value, even when it is the offline text, which
            // addValueView colours red.
            if (item.name.contains(context.getString(R.string.dev_amm_status))) {
                holder.nameView.setText(item.name);
                addValueView(holder.valueLayout, w, item, true);
            } else if (item.name.contains(context.getString(R.string.ele_grid_v))) {
                holder.nameView.setText(context.getString(R.string.ele_grid_v));
                // Offline is judged from the first value of the first item in the list, not from
                // this row; in that case a single "NA" is shown.
                if (TextUtils.equals(items.get(0).items.get(0), context
                        .getResources().getString(R.string.offline))) {
                    addValueView(holder.valueLayout, w, null, false);
                } else {
                    if (!item.items.isEmpty()) {
                        for (int i = 0; i < item.items.size(); ++i) {
                            TextView textView = new TextView(context);
                            textView.setText(item.items.get(i).replace("-", "").replace(",", "."));
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            lp.leftMargin = w + 20;
                            holder.valueLayout.addView(textView, lp);
                        }
                    }

                }
            } else if (item.name.contains(context.getString(R.string.ele_grid_I)) && item.items.size() > 1) {
                holder.nameView.setText(context.getString(R.string.ele_grid_I));
                if (TextUtils.equals(items.get(0).items.get(0), context
                        .getResources().getString(R.string.offline))) {
                    addValueView(holder.valueLayout, w, null, false);
                } else {
                    if (!item.items.isEmpty()) {
                        for (int j = 0; j < item.items.size(); ++j) {
                            TextView textView = new TextView(context);
                            // Matches "0.0A" or "0.00A" when no digit comes before it, such as
                            // "0.00A" or "-0.0A" but not "10.00A"; such zero readings are shown as
                            // received, without an arrow, using the plain-value margin.
                            if (item.items.get(j).matches("(?s)(.*\\D)?0\\.00?A.*")) {
                                textView.setText(item.items.get(j));
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                        LayoutParams.WRAP_CONTENT);
                                lp.leftMargin = w + 20;
                                holder.valueLayout.addView(textView, lp);
                            } else {
                                Drawable drawable = null;
                                // A minus sign anywhere in the reading picks the left arrow,
                                // otherwise the right one, so the arrow carries the sign that the
                                // text loses below.
                                if (item.items.get(j).contains("-")) {
                                    drawable = context.getResources()
                                            .getDrawable(R.drawable.arrow_left);
                                } else {
                                    drawable = context.getResources()
                                            .getDrawable(R.drawable.arrow_right);
                                }

                                // Compound drawables are drawn with their existing bounds, so the
                                // bounds must be set before setCompoundDrawablesRelative or the
                                // arrow would have no size.
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                        drawable.getMinimumHeight());
                                textView.setCompoundDrawablesRelative(drawable, null, null, null);
                                textView.setCompoundDrawablePadding(20);
                                // value drops every minus sign and number also drops every "A".
                                // For example, "-3.456A" gives "3.456A" and "3.456", which is
                                // formatted to "3.46"; String.format uses the default locale, so
                                // the decimal separator may come out as a comma.
                                String value = item.items.get(j).replace("-", "");
                                String number = value.replace("A", "");
                                // If the remaining text is not a number, the failure is logged and
                                // the text is shown unformatted.
                                try {
                                    number = String.format("%.2f", Float.valueOf(number));
                                } catch (NumberFormatException e) {
                                    Logger2.warn("ListAmmterDialog", " msg = " + e.getMessage(), e);
                                }
                                // A reading that starts with "A" keeps that prefix: "A1.5A" gives
                                // number "1.50" and shows as "A1.50A".
                                if (value.startsWith("A")) {
                                    textView.setText(
                                            SolarUtils.replaceCommaWithDot("A" + number + "A"));
                                } else {
                                    textView.setText(
                                            SolarUtils.replaceCommaWithDot(number + "A"));
                                }
                                // Added with default layout params and no margin, because the
                                // arrow and its padding already supply the offset.
                                holder.valueLayout.addView(textView);
                            }
                        }
                    }
                }
            } else {
                // Every other row shows the item's own name and its first value, or "NA" while the
                // first item reports offline.
                holder.nameView.setText(item.name);
                if (TextUtils.equals(items.get(0).items.get(0), context
                        .getResources().getString(R.string.offline))) {
                    addValueView(holder.valueLayout, w, null, false);
                } else {
                    addValueView(holder.valueLayout, w, item, true);
                }
            }

            return convertView;
        }

        /**
         * Adds one text view: "NA" when hasValue is false or the first value is empty, otherwise
         * the first value in red if it equals the offline text and black if not. item may be null
         * only when hasValue is false.
         */
        private void addValueView(LinearLayout layout, int w, NamedStringList item,
                                  boolean hasValue) {
            TextView textView = new TextView(context);
            if (hasValue) {
                String tmp = item.items.get(0);
                if (!TextUtils.isEmpty(tmp)) {
                    if (TextUtils.equals(tmp, context.getResources().getString(R.string.offline))) {
                        textView.setTextColor(Color.RED);
                    } else {
                        textView.setTextColor(Color.BLACK);
                    }
                    // Single-value current readings are rounded to two decimals and get the unit
                    // back; unlike the arrow path the sign is kept, so "-5A" shows as "-5.00A".
                    if (item.name.contains(context.getString(R.string.ele_grid_I))) {
                        String value = tmp.replace("A", "");
                        try {
                            value = String.format("%.2f", Float.valueOf(value));
                        } catch (NumberFormatException e) {
                            Logger2.warn("ListAmmterDialog", " msg = " + e.getMessage(), e);
                        }
                        tmp = value + "A";
                    }
                    textView.setText(SolarUtils.replaceCommaWithDot(tmp));
                } else {
                    textView.setText("NA");
                }
            } else {
                textView.setText("NA");
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = w + 20;
            layout.addView(textView, lp);
        }

    }

    /**
     * Holds a row's label view and the container its value views are added to; it is stored as the
     * row view's tag.
     */
    class AmmeterItemHolder {
        TextView nameView;
        LinearLayout valueLayout;
    }
}
