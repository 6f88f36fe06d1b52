/*
 * Shows the open-source notice screen: a header whose title is set here and whose left item
 * finishes the activity, plus a WebView that loads the URL from ServerConfig.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.ServerConfig;

public class OpenSourceActivity extends Activity {
    private TextView tvTitle;
    private TextView tvBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_source_layout);

        tvTitle = (TextView) findViewById(R.id.tv_head_mid_item);
        tvTitle.setText(R.string.tools_grid_opensource);

        tvBack = (TextView) findViewById(R.id.tv_head_left_item);
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView mWebView = (WebView) findViewById(R.id.webview);
        // The WebView runs with JavaScript, geolocation and content-provider access turned off,
        // and pages without a declared charset are decoded as UTF-8.
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setGeolocationEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.getSettings().setAllowContentAccess(false);
        String url = ServerConfig.getOpenSourceUrl();
        mWebView.loadUrl(url);
    }
}
