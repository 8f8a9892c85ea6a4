/*
 * Fills the text with the notice from the shared config. OK opens the login form with the same
 * caller pid and finishes without a result, leaving the report to that form. Back reports the
 * cancel result 3001 itself, so the caller is woken either way.
 */
package com.valrelia.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrelia.android.api.CalravikAuthApiConifg;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.utils.CalravikSDKR;

/**
 * First login screen: shows the notice from the server's config, then opens the login form, which
 * reports the login to the caller.
 */
public class NoticeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CalravikSDKR.layout.valrelia_activity_notice);

        ((TextView) findViewById(CalravikSDKR.id.valrelia_notice_content)).setText(CalravikAuthApiConifg.sharedConfig().getNotice());
        findViewById(CalravikSDKR.id.valrelia_notice_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ValreLiaHelper(NoticeActivity.this).intentLogReg4Notice(mCallingPid);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Error code 3001 marks a cancelled login.
        finishing(cancelResult(3001, CalravikSDKR.string.valrelia_user_login_cancel));
    }
}
