/*
 * Shows the agreement url from Utils in a WebView. Its back button finishes without calling
 * finishing, so no result is stored and the login form that opened it becomes visible again; the
 * system back key does the same through Activity's default handling.
 */
package com.valrelia.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.Utils;

/**
 * User agreement and privacy policy page in a WebView, shown over the login form; back returns to
 * the form.
 */
public class PointActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CalravikSDKR.layout.valrelia_activity_point);

        WebView webView = findViewById(CalravikSDKR.id.valrelia_webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Utils.getAgreementUrl(this));

        findViewById(CalravikSDKR.id.valrelia_point_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
