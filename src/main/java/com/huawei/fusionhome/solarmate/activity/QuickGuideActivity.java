/*
 * Lists four quick-guide titles and opens GuideDetialActivity for the row that is tapped. The
 * inner GuideAdapter serves a fixed number of rows, each labelled from GUIDE_TITLE by its
 * position. onItemClick sends the row position as the "guide_number" extra, which the detail
 * screen uses to choose the title and HTML page. The order of GUIDE_TITLE must match the indices
 * the detail screen maps, or a row would open a different guide from the one on its label.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class QuickGuideActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Must not exceed the length of GUIDE_TITLE, because getView indexes that array by position
     * and a larger count would throw ArrayIndexOutOfBoundsException.
     */
    private static final int GUIDE_COUNT = 4;

    private static final int GUIDE_NUMBER_0 = 0;
    private static final int GUIDE_NUMBER_1 = 1;
    private static final int GUIDE_NUMBER_2 = 2;
    private static final int GUIDE_NUMBER_3 = 3;

    /**
     * String resource ids in row order; index 0 is the Wi-Fi guide, which matches case 0 in the
     * detail screen.
     */
    private final int[] GUIDE_TITLE = {R.string.guide_connect_wifi, R.string.guide_one_key, R.string.guide_upgrade, R.string.guide_export_log};
    private ListView lvQuickGuide;
    private GuideAdapter adapterGuide;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_guide);
        initView();

    }

    private void initView() {

        TextView tvMedileft = (TextView) findViewById(R.id.tv_head_mid_item);
        tvMedileft.setText(R.string.quick_guide);

        TextView tvHeadleft = (TextView) findViewById(R.id.tv_head_left_item);
        tvHeadleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvQuickGuide = (ListView) findViewById(R.id.lv_quick_guide);
        // On a fresh create the adapter field is null, so a new adapter is built; an existing one
        // is reused as it is.
        if (null != adapterGuide) {
            lvQuickGuide.setAdapter(adapterGuide);
        } else {
            adapterGuide = new GuideAdapter();
            lvQuickGuide.setAdapter(adapterGuide);

        }
        lvQuickGuide.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(QuickGuideActivity.this, GuideDetialActivity.class);

        // Example: tapping the third row gives position 2, the extra is 2, and the detail screen
        // loads the upgrade guide. Positions outside 0–3 start nothing, and with GUIDE_COUNT of 4
        // they cannot occur.
        switch (position) {
            case 0:
                intent.putExtra("guide_number", GUIDE_NUMBER_0);
                startActivity(intent);
                break;
            case 1:
                intent.putExtra("guide_number", GUIDE_NUMBER_1);
                startActivity(intent);
                break;
            case 2:
                intent.putExtra("guide_number", GUIDE_NUMBER_2);
                startActivity(intent);

                break;
            case 3:
                intent.putExtra("guide_number", GUIDE_NUMBER_3);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    private class GuideAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return GUIDE_COUNT;
        }

        /**
         * The click handler works from the position alone, so this null item and the zero id below
         * are never read here.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused; a new one is inflated without attaching to the parent
            // because the ListView adds it itself.
            if (null == convertView) {
                convertView = LayoutInflater.from(QuickGuideActivity.this).inflate(R.layout.item_quick_guide, null, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tv_quick_guide);
            // The row position picks the title, so row n shows GUIDE_TITLE[n].
            textView.setText(getString(GUIDE_TITLE[position]));
            return convertView;
        }
    }


}
