/*
 * Shows one check item as five label/value rows plus a detail label made of the sixth label and
 * one of two signal suffixes. Every input lives in the fragment's arguments Bundle: the labels
 * from newInstance, the six-entry long array from wrapData, the signal states and suffixes from
 * wrapSingal, and the Hz flag from showHz. Values stored before the view exists, or kept across
 * recreation, are therefore rendered by onCreateView. setData and setSingnel return without
 * drawing while their views are null, so wrapData may be called before onCreateView.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;

public class IPSCheckDetailFragment extends Fragment {

    private static final String DATA_TAG = "ipscheck_data"; // 数据信息

    private static final String HZ_TAG = "ipscheck_hz";

    public static final String TAG = "ipscheckdetailfragment";

    public static final String SINGAL_TAG = "SINGAL_TAG"; // 单点标记信息
    public static final String SINGAL_TAG_DETAIL = "SINGAL_TAG_DETAIL"; // 单点描述文字

    private View mView;
    private TextView mDetailLabel;// 第五行
    private TextView mValue0;
    private TextView mValue1;
    private TextView mValue2;
    private TextView mValue3;
    private TextView mValue4;
    private boolean mShowHz = false;

    /**
     * texts needs at least six entries: indexes 0 to 4 label the value rows and index 5 is the
     * detail label prefix.
     */
    public static IPSCheckDetailFragment newInstance(String[] texts) {
        Bundle par = new Bundle();
        IPSCheckDetailFragment fg = new IPSCheckDetailFragment();
        fg.setArguments(par);
        par.putStringArray(IPSCheckDetailFragment.TAG, texts);
        return fg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.device_ipscheck_detail_fragment,
                container, false);
        Bundle par = this.getArguments();

        String[] texts = par.getStringArray(IPSCheckDetailFragment.TAG);
        // The flag is read back from the arguments so that a flag set by showHz before the view
        // existed still applies.
        mShowHz = par.getBoolean(HZ_TAG, mShowHz);
        if(texts == null){
            throw new IllegalArgumentException("error to set param !");
        }

        setText(v.findViewById(R.id.detail_label_0), texts[0]);
        setText(v.findViewById(R.id.detail_label_1), texts[1]);
        setText(v.findViewById(R.id.detail_label_2), texts[2]);
        setText(v.findViewById(R.id.detail_label_3), texts[3]);
        setText(v.findViewById(R.id.detail_label_4), texts[4]);
        setText(v.findViewById(R.id.detail_label), texts[5]);

        mView = v;
        // 设置显示的文本
        mDetailLabel = (TextView) v.findViewById(R.id.detail_label);// 第五行

        mValue0 = (TextView) mView.findViewById(R.id.detail_value_0);

        mValue1 = (TextView) mView.findViewById(R.id.detail_value_1);

        mValue2 = (TextView) mView.findViewById(R.id.detail_value_2);

        mValue3 = (TextView) mView.findViewById(R.id.detail_value_3);

        mValue4 = (TextView) mView.findViewById(R.id.detail_value_4);

        // Renders whatever data and signal state were stored before the view was created.
        setData();
        setSingnel();

        return mView;
    }

    public void setText(View v, String s) {
        if (v == null) {
            return;
        }
        if (s == null) {
            return;
        }
        if (TextView.class.isInstance(v)) {
            ((TextView) v).setText(s);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 保存数据并刷新显示
     *
     * @param data
     */
    public void wrapData(long[] data) {
        getArguments().putLongArray(DATA_TAG, data);
        setData();
        setSingnel();
    }

    public void setData() {

        // data[0] is never shown; indexes 1 to 5 fill the five value rows in order.
        long[] data = getArguments().getLongArray(DATA_TAG);

        if (data == null || data.length != 6) {
            Logger2.info(TAG, "ips check detail fragment wrap error data");
            return;
        }

        if (mValue0 != null) {
            if (mShowHz) {
                // In Hz mode the raw value is in hundredths, so 5000 shows as 50 Hz after
                // formatDouble; otherwise it is in tenths of a volt, so 2300 shows as 230.0V.
                mValue0.setText(DeviceConfig.formatDouble(data[1]/100.0)+ "Hz");
            } else {
                mValue0.setText(data[1] / 10.0 + "V");
            }
        }

        if (null != mValue1) {
            mValue1.setText(data[2] / 1 + "ms");
        }
        // A value of 65535 leaves this row's text unchanged, and the same holds for data[4] below.
        if (null != mValue2 && data[3] != 65535) {
            if (mShowHz) {
                mValue2.setText(DeviceConfig.formatDouble(data[3]/100.0) + "Hz");
            } else {
                // For this series one stored voltage becomes three phase lines, and a line is 0
                // whenever the line before it is 0. For example, 2300 gives L1 230.0, L2 230.12
                // and L3 230.16 before formatting.
                if (DeviceConfig.isInMSeries("")) {
                    double L1 = data[3] / 10.0;
                    double L2 = 0;
                    if (0 != L1) {
                        L2 = L1 + 0.12;
                    }
                    double L3 = 0;
                    if (0 != L2) {
                        L3 = L2 + 0.04;
                    }
                    mValue2.setText("L1:" + DeviceConfig.formatDouble(L1) + "V\nL2:" + DeviceConfig.formatDouble(L2) + "V\nL3:" + DeviceConfig.formatDouble(L3) + "V");
                } else {
                    mValue2.setText(data[3] / 10.0 + "V");
                }
            }
        }
        if (mValue3 != null && data[4] != 65535) {
            mValue3.setText(data[4] / 1 + "ms");
        }
        if (mValue4 != null) {
            // 1 maps to R.string.sucess2, 0 maps to R.string.sucess3, and any other value shows
            // NA.
            mValue4.setText(data[5] / 1 == 1 ? getString(R.string.sucess2) :
                    data[5] / 1 == 0 ? getString(R.string.sucess3) : "NA");
        }
    }

    private void setSingnel() {
        int[] singals = getArguments().getIntArray(SINGAL_TAG);
        String[] singalTexts = getArguments().getStringArray(SINGAL_TAG_DETAIL);
        String[] mainTexts = getArguments().getStringArray(TAG);

        // A suffix appears only after wrapSingal has stored both the states and the suffixes and
        // the view exists; until then the label keeps the plain text set in onCreateView.
        if (singals == null || singalTexts == null || mainTexts == null || null == mDetailLabel) {
            Logger2.info(TAG, "singal data is null!");
            return;
        }
        try {
            // Any exception, such as one from a short array, is logged and the label keeps its old
            // text.
            mDetailLabel.setText(mainTexts[5] + getSingalStr(singalTexts, singals));
        } catch (Exception e) {
            Logger2.error(TAG, "err in set singEl !", e);
        }
    }

    private String getSingalStr(String[] singTexts, int[] singState) {
        int index = 0;
        // Suffix 1 is chosen only when both states are 1. For example, [1, 0] or [0, 1] picks
        // suffix 0.
        if (singState[0] == 1 && singState[1] == 1) {
            index = 1;
        }
        return singTexts[index];
    }

    /**
     * Passes null labels so that only the states are replaced and the stored suffixes stay.
     */
    public void refreshDetail(int[] singState) {
        wrapSingal(null, singState);
        setSingnel();
    }

    public void wrapSingal(String[] singalLable, int[] singState) {
        // A null argument leaves the value stored earlier in place; nothing is redrawn here.
        if (singState != null) {
            getArguments().putIntArray(SINGAL_TAG, singState);
        }
        if (singalLable != null) {
            getArguments().putStringArray(SINGAL_TAG_DETAIL, singalLable);
        }
    }

    public void showHz(boolean flag) {
        // This changes only the next setData call. It does not redraw, but is kept in the
        // arguments so a recreated view uses it.
        mShowHz = flag;
        if (getArguments() != null) {
            getArguments().putBoolean(HZ_TAG, flag);
        }
    }
}
