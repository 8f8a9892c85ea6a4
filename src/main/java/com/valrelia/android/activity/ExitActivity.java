/*
 * Shows the exit layout. Confirm reports {"result":1} with nothing else and closes. The cancel
 * button and the back key both go through onBackPressed and report the cancel result, so every way
 * out wakes the waiting caller.
 */
package com.valrelia.android.activity;

import android.os.Bundle;
import android.view.View;

import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;

import org.json.JSONObject;

/**
 * Asks whether to leave the game and reports the answer to the caller.
 */
public class ExitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CalravikSDKR.layout.valrelia_activity_exit);

        findViewById(CalravikSDKR.id.valrelia_exit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("result", 1);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                // ValreLia.deliver turns result 1 into onSuccess with only the result key in the
                // bundle.
                finishing(obj);
            }
        });
        findViewById(CalravikSDKR.id.valrelia_exit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Error code 8001 marks a cancelled exit.
        finishing(cancelResult(8001, CalravikSDKR.string.valrelia_exit_cancel));
    }
}
