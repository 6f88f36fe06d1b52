/*
 * An AlertDialog that lists the SN of each OtherInverter in a ListView, with two buttons whose
 * handlers the caller supplies. The list and buttons are looked up with findViewById on the
 * dialog, so show() must run first to build the layout set in the constructor. Only then can the
 * adapter be attached or the buttons wired. setData() swaps the backing list and tells the adapter
 * to redraw.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.OtherInverter;

import java.util.ArrayList;
import java.util.List;

public class SearchingResultDialog extends AlertDialog {
    /**
     * Backing list for the adapter; setData() replaces the reference with the caller's list rather
     * than copying it.
     */
    private List<OtherInverter> otherInverters = new ArrayList<>();
    private ListView content;

    public SearchingResultDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setView(View.inflate(getContext(), R.layout.searching_result_dialog, null));
    }

    /**
     * getItemId returns the position itself, and getView reuses recycled rows through an
     * InverterItemHolder stored in the view tag.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return otherInverters.size();
        }

        @Override
        public Object getItem(int i) {
            return otherInverters.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            OtherInverter otherInverter = (OtherInverter) getItem(i);
            InverterItemHolder inverterItemHolder;
            if (view == null) {
                inverterItemHolder = new InverterItemHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_other_inverter, null, false);
                inverterItemHolder.snText = view.findViewById(R.id.tv_sn);
                // The status icons are hidden only when a row is first inflated; recycled rows
                // keep that state, so only the SN text is reset per position.
                view.findViewById(R.id.iv_status).setVisibility(View.GONE);
                view.findViewById(R.id.iv_status_bar).setVisibility(View.GONE);

                view.setTag(inverterItemHolder);
            } else {
                inverterItemHolder = (InverterItemHolder) view.getTag();
            }
            inverterItemHolder.snText.setText("SN:" + otherInverter.getSn());
            return view;
        }
    };

    @Override
    public void show() {
        super.show();

        // The ListView is looked up after super.show(), once the dialog's view hierarchy exists,
        // and the adapter is attached then.
        content = findViewById(R.id.lv_content);
        content.setAdapter(adapter);

    }

    /**
     * Needs the dialog to be shown first so the two buttons can be found.
     */
    public void setListener(View.OnClickListener researchListener, View.OnClickListener sysConfigLisener) {
        Button leftButton = findViewById(R.id.bt_research);
        Button rightButton = findViewById(R.id.bt_sys);
        leftButton.setOnClickListener(researchListener);
        rightButton.setOnClickListener(sysConfigLisener);
    }

    /**
     * Replaces both the click handler and the label of the same right button set in setListener().
     */
    public void setRightBt(String title, View.OnClickListener rightListener) {
        Button rightButton = findViewById(R.id.bt_sys);
        rightButton.setOnClickListener(rightListener);
        rightButton.setText(title);
    }

    public void setData(List<OtherInverter> data) {
        otherInverters = data;
        adapter.notifyDataSetChanged();
    }

    private class InverterItemHolder {
        public TextView snText;
    }
}
