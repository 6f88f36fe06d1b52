/*
 * Builds a form from the item_add_db layout: a title, two labels, an image, an input field, a
 * commit button, two spinners with a description line for the second, and a slot for one extra
 * view. Only the constructors without an AttributeSet inflate the layout, and those taking lists
 * fill the spinners with simple ArrayAdapters. The spinner listeners store the chosen positions,
 * which callers read back through getSpinnerSelIndex1 and getSpinnerSelIndex2. Getters expose the
 * inflated children so the caller can set texts and attach click handlers.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.huawei.fusionhome.R;

import java.util.List;

/**
 * 添加设备的业务界面
 */
public class AddDeviceView extends LinearLayout {

    private LinearLayout extraContainer;

    private TextView tvFunction;

    private TextView tvItem1;

    private TextView tvItem2;

    private ImageView imageView;

    private Spinner spinner;

    private Spinner inOutSpinner;

    private TextView mOutSpinnerDescribe;

    private Button btCommit;

    private EditText etItem1Result;

    /**
     * Holds the choice as remapped by the spinner listener, not the raw position; it stays 0 until
     * a selection event arrives.
     */
    private int spinnerSelIndex1;

    /**
     * Raw position of the in/out spinner.
     */
    private int spinnerSelIndex2;

    /**
     * Hidden by both list constructors; the caller has to make it visible for it to show.
     */
    private LinearLayout inOutContains;

    public AddDeviceView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Fills only the first spinner: the in/out container is hidden and its spinner gets no
     * adapter.
     */
    public AddDeviceView(Context context, List<String> data) {
        super(context);
        initView(context);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, data);
        spinner.setAdapter(mAdapter);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inOutContains.setVisibility(GONE);
    }

    /**
     * Also fills the in/out spinner but still hides its container, so showing it is left to the
     * caller.
     */
    public AddDeviceView(Context context, List<String> data, List<String> inOutData) {
        super(context);
        initView(context);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, data);
        spinner.setAdapter(mAdapter);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> mInOutAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, inOutData);
        inOutContains.setVisibility(GONE);
        inOutSpinner.setAdapter(mInOutAdapter);
        mInOutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public AddDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates with this view as root, so the layout's children become children of this
     * LinearLayout and every lookup below searches them.
     */
    private void initView(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.item_add_db, this);
        extraContainer = (LinearLayout) view.findViewById(R.id.extra_container);
        tvFunction = (TextView) view.findViewById(R.id.tv_function_title);
        tvItem1 = (TextView) view.findViewById(R.id.tv_item1_name);
        tvItem2 = (TextView) view.findViewById(R.id.tv_item2_name);
        imageView = (ImageView) view.findViewById(R.id.iv_function_image);
        spinner = (Spinner) view.findViewById(R.id.function_list);
        inOutSpinner = (Spinner) view.findViewById(R.id.in_out_type);
        btCommit = (Button) view.findViewById(R.id.bt_commit);
        etItem1Result = (EditText) view.findViewById(R.id.et_item1_result);
        inOutContains = (LinearLayout) view.findViewById(R.id.ll_in_out_contain);
        mOutSpinnerDescribe = (TextView) view.findViewById(R.id.ll_in_out_contain_des);

        /**
         * 设备类型改变回调
         */
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions above 1 are shifted up by one, so the stored value skips 2: positions
                // 0, 1, 2, 3 map to 0, 1, 3, 4.
                if (position > 1) {
                    spinnerSelIndex1 = position + 1;
                } else {
                    spinnerSelIndex1 = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        inOutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerSelIndex2 = position;
                // Description text is set only for positions 0 to 2; any later position keeps the
                // previous text.
                switch (position){
                    case 0:
                        mOutSpinnerDescribe.setText(getContext().getString(R.string.outspinner0));
                        break;
                    case 1:
                        mOutSpinnerDescribe.setText(getContext().getString(R.string.outspinner1));
                        break;
                    case 2:
                        mOutSpinnerDescribe.setText(getContext().getString(R.string.outspinner2));

                        break;
                        default:
                            break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Clears the slot first so it holds only the most recent extra view.
     */
    public void setExtraView(View view1) {
        extraContainer.removeAllViews();
        extraContainer.addView(view1);
    }

    public TextView getTvFunction() {
        return tvFunction;
    }

    /**
     * Replaces only the stored reference the getter returns; the inflated child stays in the
     * layout. The other setters work the same way.
     */
    public void setTvFunction(TextView tvFunction) {
        this.tvFunction = tvFunction;
    }

    public TextView getTvItem1() {
        return tvItem1;
    }

    public void setTvItem1(TextView tvItem1) {
        this.tvItem1 = tvItem1;
    }

    public TextView getTvItem2() {
        return tvItem2;
    }

    public void setTvItem2(TextView tvItem2) {
        this.tvItem2 = tvItem2;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void setSpinner(Spinner spinner) {
        this.spinner = spinner;
    }

    public Button getBtCommit() {
        return btCommit;
    }

    public void setBtCommit(Button btCommit) {
        this.btCommit = btCommit;
    }

    public EditText getEtItem1Result() {
        return etItem1Result;
    }

    public void setEtItem1Result(EditText etItem1Result) {
        this.etItem1Result = etItem1Result;
    }

    public int getSpinnerSelIndex1() {
        return spinnerSelIndex1;
    }

    public int getSpinnerSelIndex2() {
        return spinnerSelIndex2;
    }

    public Spinner getInOutSpinner() {
        return inOutSpinner;
    }
}
