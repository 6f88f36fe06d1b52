/*
 * Shows one quick-guide page. It reads a guide index from the launching intent, then sets a
 * matching header title and loads a bundled HTML asset into a WebView. initData must run before
 * initView, because initWebView picks the page from the guideNumber that initData sets. The
 * header's left item closes the screen.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;

public class GuideDetialActivity extends Activity {
    private static final String TAG = "GuideDetialActivity";
    /**
     * Guide index from the "guide_number" extra; getIntExtra returns 0 when the extra is absent,
     * so a bare launch shows the Wi-Fi connection guide.
     */
    private int guideNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_detail);
        initData();
        initView();
    }

    private void initData() {
        // When there is no intent, guideNumber keeps its field default of 0 and only an error is
        // logged.
        if (null != getIntent()) {
            try {
                guideNumber = getIntent().getIntExtra("guide_number", 0);
            } catch (Exception e) {
                Logger2.error(TAG, "getIntExtra Exception", e);
            }
        } else {
            Logger2.error(TAG, "NullPointerException happened to getIntent" );
        }

    }

    private void initView() {

        TextView tvHeadleft = (TextView) findViewById(R.id.tv_head_left_item);
        tvHeadleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initWebView();

    }

    private void initWebView() {

        TextView tvTitle = (TextView) findViewById(R.id.tv_head_mid_item);
        WebView wvGuideDetail = (WebView) findViewById(R.id.webview);
        WebSettings settings = wvGuideDetail.getSettings();
        // UTF-8 is used for asset pages that do not declare their own charset; SINGLE_COLUMN fits
        // the content to the screen width.
        settings.setDefaultTextEncodingName("utf-8");//设置字符集
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Each index maps to one title and one asset, e.g. 2 gives the upgrade title and 03.htm;
        // any value outside 0–3 leaves both the title and the WebView untouched.
        switch (guideNumber) {
            case 0:
                tvTitle.setText(R.string.guide_connect_wifi);
                wvGuideDetail.loadUrl("file:///android_asset/html/01.htm");
                break;
            case 1:
                tvTitle.setText(R.string.guide_one_key);
                wvGuideDetail.loadUrl("file:///android_asset/html/02.htm");
                break;
            case 2:
                tvTitle.setText(R.string.guide_upgrade);
                wvGuideDetail.loadUrl("file:///android_asset/html/03.htm");
                break;
            case 3:
                tvTitle.setText(R.string.guide_export_log);
                wvGuideDetail.loadUrl("file:///android_asset/html/04.htm");
                break;
            default:
                break;
        }
    }

}
