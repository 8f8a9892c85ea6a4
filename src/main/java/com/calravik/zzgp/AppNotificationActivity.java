/*
 * Opened by tapping a push notification. Copies every intent extra into one JSON object and
 * reports it to BSGameSdkCallBack as "firebasePush" with a success status, then finishes without
 * showing any content.
 */
package com.calravik.zzgp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.sdk.zzzj.bili.BSGameSdkCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class AppNotificationActivity extends Activity {

    private final String TAG = "AppNotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: AppNotificationActivity");
        JSONObject dataJson = new JSONObject();
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG + " 输入 ", "Key: " + key + " Value: " + value);
                try {
                    // A JSONException here only leaves this key out; the remaining extras are
                    // still copied.
                    dataJson.put(key,value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // With no extras, an empty JSON object "{}" is still reported.
        BSGameSdkCallBack.callback("firebasePush",BSGameSdkCallBack.StatusCode_Success,dataJson.toString());
        finish();
    }
}
