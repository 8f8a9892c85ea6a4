/*
 * Loads the reset url from ResetPwSwitchPreference in a WebView that keeps navigation inside it.
 * Leaving, by the close button or the back key, reopens the login form through ValreLiaHelper with
 * the same caller pid and the extras this screen was given. It ends without storing a result, so
 * the caller keeps waiting for the login form to report.
 */
package com.valrelia.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.ResetPwSwitchPreference;
import com.valrelia.android.utils.CalravikSDKR;

/**
 * Password reset page of the server in a WebView; closing it returns to the login form with the
 * username and password typed there.
 */
public class H5ResetPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CalravikSDKR.layout.valrelia_activity_h5_reset);

        WebView webView = findViewById(CalravikSDKR.id.valrelia_webview);
        // Without a WebViewClient, links would open in an external browser instead of this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(new ResetPwSwitchPreference(this).get().url);

        findViewById(CalravikSDKR.id.valrelia_h5_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Bundle mBundle = getIntent().getExtras();
        // The extras must be present; the username, password and flag are passed back unchanged.
        new ValreLiaHelper(this).intentLogReg4H5Reset(mCallingPid, mBundle.getString("username"), mBundle.getString("password"), mBundle.getBoolean("reset_finish_to_login"));
        finish();
    }
}
