/*
 * Builds one editable row per GeoPoint in a vertical container, showing the point's name and two
 * numeric fields. Edits are written straight back into the shared point list: the start field sets
 * latitude and the end field sets longitude. Rows come from ChildViewAdapter.refresh, which calls
 * getView again on existing children, so getView detaches a row's previous text watchers before
 * attaching new ones. The watchers limit the start value to one decimal place and the end value to
 * three, filter extra dots and signs in the end value, and color a field red when its number falls
 * outside the range given to setRanges.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.GeoPoint;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.DecimalKeyListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 曲线设置界面数据适配器
 */
public class CurveEditAdapter extends ChildViewAdapter {

    private final static String TAG = "EditCurveAdapter";
    Context context = null;
    /**
     * Shared with the caller, not copied: the watchers write edited values into these points, and
     * getItems returns this same list.
     */
    ArrayList<GeoPoint> items = new ArrayList<>();
    /**
     * Row index of the start field whose touch was most recently released, or -1 before any such
     * touch.
     */
    int touchedStartIndex = -1;
    /**
     * Same as touchedStartIndex, for the end fields.
     */
    int touchedEndIndex = -1;
    private String startFormat;
    private String endFormat;
    /**
     * Ranges take the form "[min~max]" and are checked by isInRange; while a range is null, that
     * field is never recolored.
     */
    private String startRange;
    private String endRange;
    private EditFocusListener focusListener;
    private EditInitListener initListener;

    public CurveEditAdapter(LinearLayout container, Context c, ArrayList<GeoPoint> items,
                            EditFocusListener focusListener,
                            EditInitListener initListener) {
        super(container);
        this.context = c;
        this.items = items;
        this.focusListener = focusListener;
        this.initListener = initListener;
    }

    public ArrayList<GeoPoint> getItems() {
        return items;
    }

    /**
     * Rebinds every row against the new list; refresh removes rows beyond its size.
     */
    public void setItems(ArrayList<GeoPoint> items) {
        this.items = items;
        refresh();
    }

    /**
     * Colors only change on the next edit of each field, because the ranges are read inside the
     * text watchers.
     */
    public void setRanges(String startRange, String endRange) {
        this.startRange = startRange;
        this.endRange = endRange;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        Logger2.debug(TAG, "getView() " +
                "called with: " + "i = [" + i + "], view = [" + view + "], viewGroup = [" + viewGroup + "] " + System.currentTimeMillis());
        CurveViewHolder viewHolder;

        // A view is inflated only for new positions. For existing children, refresh passes in the
        // attached view, and returning that same view is what keeps it in the container.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_cos_dot, null);
        }

        // The previous watchers are removed before the setText calls below, for two reasons.
        // Without this, the programmatic text would be written back into the points through stale
        // watchers, and each refresh would stack one more watcher on the same field.
        if (view.getTag() instanceof CurveViewHolder) {
            CurveViewHolder oldHolder = (CurveViewHolder) view.getTag();
            oldHolder.startEdit.removeTextChangedListener(oldHolder.startWatcher);
            oldHolder.endEdit.removeTextChangedListener(oldHolder.endWatcher);
        }
        viewHolder = new CurveViewHolder();
        viewHolder.titleText = (TextView) view.findViewById(R.id.cos_pop_item_name);
        viewHolder.startEdit = (EditText) view.findViewById(R.id.cos_pop_item_value_start);
        viewHolder.endEdit = (EditText) view.findViewById(R.id.cos_pop_item_value_end);
        view.setTag(viewHolder);
        // The tags carry the row index for the focus callbacks.
        viewHolder.startEdit.setTag(i);
        viewHolder.endEdit.setTag(i);
        viewHolder.startEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(v);
                }
            }
        });
        viewHolder.endEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(v);
                }
            }
        });
        final GeoPoint point = items.get(i);
        viewHolder.titleText.setText(point.getName());

        // Without a start format the raw double is shown, e.g. 0.9 gives "0.9". A format goes
        // through DecimalFormat, which uses the default locale, so a decimal comma is turned back
        // into a dot.
        if (startFormat == null) {
            viewHolder.startEdit.setText(String.valueOf(point.getLatitude()).replace(",", "."));
        } else {
            DecimalFormat df = new DecimalFormat(startFormat);
            String num = df.format(point.getLatitude()).replace(",", ".");
            viewHolder.startEdit.setText(num);
        }

        DecimalFormat df;
        // The end value defaults to three decimals, e.g. 1.5 shows as "1.500".
        if (endFormat == null) {
            df = new DecimalFormat("0.000");
        } else {
            df = new DecimalFormat(endFormat);
        }
        viewHolder.endEdit.setText(df.format(point.getLongitude()).replace(",", "."));

        viewHolder.startEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release of a touch records the index. Every touch event also calls
                // ConnectService.checkIdleTimeout, and returning false lets the field handle the
                // touch normally.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchedStartIndex = i;
                }
                ConnectService.checkIdleTimeout();
                return false;
            }
        });

        viewHolder.endEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchedEndIndex = i;
                }
                ConnectService.checkIdleTimeout();
                return false;
            }
        });

        // Watchers are attached only after the text is set, so filling the row does not trigger
        // them.
        setupStartWatcher(i, viewHolder);

        setupEndWatcher(i, viewHolder);

        viewHolder.endEdit.setKeyListener(new DecimalKeyListener());

        // When the end field loses focus, the listener gets the field, false for the end column,
        // and the row index taken from its tag.
        viewHolder.endEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && focusListener != null) {
                    focusListener.onFocusChanged((EditText) view, false, (Integer) view.getTag());
                }
            }
        });
        // When the start field loses focus, the listener gets the field, true for the start
        // column, and the row index.
        viewHolder.startEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && focusListener != null) {
                    focusListener.onFocusChanged((EditText) view, true, (Integer) view.getTag());
                }
            }
        });

        // The init callback sees each field, start field first, after its text, watchers and
        // listeners are all in place.
        if (initListener != null) {
            initListener.onCellInit(viewHolder.startEdit, true, i);
            initListener.onCellInit(viewHolder.endEdit, false, i);
        }
        Logger2.debug(TAG, "getView() called end " + System.currentTimeMillis());
        return view;
    }

    /**
     * 设置结束值长度控制
     *
     * @param i          数据位置
     * @param viewHolder 界面
     */
    private void setupEndWatcher(final int i, final CurveViewHolder viewHolder) {
        viewHolder.endEdit.addTextChangedListener(viewHolder.endWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                if (text == null || "".equals(text.toString())) {
                    return;
                }
                String lastString = text.toString();
                String[] textStr = lastString.split("\\.");
                // Text with more than three decimals is left alone here; afterTextChanged trims
                // it.
                if (textStr.length == 2 && textStr[1].length() > 3) {
                    return;
                }

                // A negative split limit keeps trailing empty strings, so "1." splits into two
                // pieces and "1.2." into three. Text with a second dot, a second sign, both signs,
                // or a sign anywhere past position 0 loses its last character.
                if (!TextUtils.isEmpty(lastString)
                        && (lastString.split("\\.", -2).length > 2
                        || lastString.split("-", -2).length > 2
                        || lastString.split("\\+", -2).length > 2
                        || (lastString.contains("+") && lastString.contains("-"))
                        || (lastString.contains("+") && lastString.lastIndexOf("+") > 0)
                        || (lastString.contains("-") && lastString.lastIndexOf("-") > 0))) {
                    Logger2.debug(TAG, "etEndTextChangeListener onTextChanged : " + text.toString());
                    // setText runs this watcher again on the shorter text, so trimming repeats
                    // until the text passes. For example, "1-2" becomes "1-", which still has a
                    // "-" past position 0, and then becomes "1".
                    viewHolder.endEdit.setText(lastString.substring(0, lastString.length() - 1));
                    viewHolder.endEdit.setSelection(viewHolder.endEdit.getText().toString().length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null && !"".equals(editable.toString())) {
                    int index = i;
                    // Edits are only written while index i exists in the current list.
                    if (items.size() <= i) {
                        return;
                    }
                    try {
                        // The point is updated before any trimming below. Typing "2.1234" with the
                        // cursor at the end first stores 2.1234, then the extra digit is deleted,
                        // and the re-run of this watcher stores 2.123.
                        items.get(i).setLongitude(Double.parseDouble(editable.toString()));
                    } catch (NumberFormatException ex) {
                        // Text that does not parse, such as "-" or ".", stores Double.MIN_VALUE in
                        // the point.
                        items.get(i).setLongitude(Double.MIN_VALUE);
                        Logger2.warn(TAG, " msg = " + ex.getMessage(), ex);
                    }

                    int mSelectionStart = viewHolder.endEdit.getSelectionStart();
                    int mSelectionEnd = viewHolder.endEdit.getSelectionEnd();
                    Logger2.debug(TAG, "etEndTextChangeListener afterTextChanged mSelectionStart = " + mSelectionStart);
                    Logger2.debug(TAG, "etEndTextChangeListener afterTextChanged mSelectionEnd = " + mSelectionEnd);

                    // Deletes the character to the left of the cursor when the fraction passes
                    // three digits; the cursor is then placed one step back.
                    if (editable.toString().contains(".") && editable.toString().split("\\.").length > 1
                            && editable.toString().split("\\.")[1].length() > 3 &&
                            mSelectionStart > 0) {
                        editable.delete(mSelectionStart - 1, mSelectionEnd);
                        viewHolder.endEdit.setText(editable);
                        viewHolder.endEdit.setSelection(mSelectionEnd - 1);
                    }
                }

                // The color is refreshed on every change, including empty text, which fails to
                // parse in isInRange and turns red.
                if (endRange != null && editable != null) {
                    String text = editable.toString();
                    if (isInRange(text, endRange)) {
                        viewHolder.endEdit.setTextColor(Color.BLACK);
                    } else {
                        viewHolder.endEdit.setTextColor(Color.RED);
                    }
                }
            }
        });
    }

    /**
     * 设置起始值长度限制
     *
     * @param i          数据位置
     * @param viewHolder 界面
     */
    private void setupStartWatcher(final int i, final CurveViewHolder viewHolder) {
        viewHolder.startEdit.addTextChangedListener(viewHolder.startWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null && !"".equals(editable.toString())) {
                    if (items.size() <= i) {
                        return;
                    }
                    try {
                        items.get(i).setLatitude(Double.parseDouble(editable.toString()));
                    } catch (NumberFormatException ex) {
                        items.get(i).setLatitude(Double.MIN_VALUE);
                        Logger2.warn(TAG, " msg = " + ex.getMessage(), ex);
                    }
                    int mSelectionStart = viewHolder.startEdit.getSelectionStart();
                    int mSelectionEnd = viewHolder.startEdit.getSelectionEnd();
                    // Same trimming as the end field, but to one decimal place. Typing "12.34"
                    // with the cursor at the end first stores 12.34, then the "4" is deleted and
                    // the re-run stores 12.3.
                    if (editable.toString().contains(".") && editable.toString().split("\\.").length > 1
                            && editable.toString().split("\\.")[1].length() > 1 && mSelectionStart > 0) {
                        editable.delete(mSelectionStart - 1, mSelectionEnd);
                        viewHolder.startEdit.setText(editable);
                        viewHolder.startEdit.setSelection(mSelectionEnd - 1);
                    }
                }

                if (startRange != null && editable != null) {
                    String text = editable.toString();
                    if (isInRange(text, startRange)) {
                        viewHolder.startEdit.setTextColor(Color.BLACK);
                    } else {
                        viewHolder.startEdit.setTextColor(Color.RED);
                    }
                }
            }
        });
    }

    /**
     * 根据状态设置标记颜色
     *
     * @param editText 输入框
     * @param state    状态
     */
    public void setTextColorByState(EditText editText, int state) {
        // States other than 0 and 1 leave the current color unchanged.
        if (state == 0) {
            editText.setTextColor(Color.BLACK);
        } else if (state == 1) {
            editText.setTextColor(Color.RED);
        }
    }

    /**
     * Formats are read in getView, so they only take effect on rows built after this call.
     */
    public void setFormats(String startFormat, String endFormat) {
        this.startFormat = startFormat;
        this.endFormat = endFormat;
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(view.getWindowToken(), 0);
    }

    /**
     * Strips the brackets and splits on "~": with "[0~10]", "5" gives true and "11" gives false,
     * with both bounds inclusive. A range that does not split into exactly two parts accepts any
     * parseable number, while unparseable text or bounds give false.
     */
    private boolean isInRange(String text, String range) {
        try {
            double value = Double.valueOf(text);
            String r = range.replaceAll("\\[", "").replaceAll("\\]", "");
            String[] p = r.split("~");
            if (p.length != 2) {
                return true;
            }
            double min = Double.valueOf(p[0]);
            double max = Double.valueOf(p[1]);
            if (min <= value && value <= max) {
                return true;
            }
        } catch (NumberFormatException e) {
            Logger2.error(TAG, e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Holds the row's widgets together with the watchers attached to them, so the next getView on
     * the same view can remove exactly those watchers.
     */
    private static class CurveViewHolder {
        TextView titleText;
        EditText startEdit;
        EditText endEdit;
        TextWatcher startWatcher;
        TextWatcher endWatcher;
    }

    /**
     * Called only when a field loses focus; isStart tells the start field apart from the end
     * field.
     */
    public interface EditFocusListener {
        void onFocusChanged(EditText view, boolean isStart, Integer index);
    }

    public interface EditInitListener {
        void onCellInit(EditText editText, boolean isStart, Integer index);
    }
}
