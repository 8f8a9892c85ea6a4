/*
 * Builds a small map for each statistic, turns it into JSON and hands it to collect. collect posts
 * it as the data field of a signed collect call of the given type on
 * ValreLiaLoader.httpExecutorService. Callers never wait and never see an error: any exception,
 * including a non-zero server code, is caught and logged.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends statistics (config results, pay steps, events) to the SDK server's collect endpoint, in
 * the background; failures are only logged.
 */
public class CollectApi {

    private static final String TAG = "CollectApi";

    private final Context mContext;

    public CollectApi(Context context) {
        mContext = context;
    }

    public CollectApi(Context context, String unused) {
        this(context);
    }

    /** Result of a config request: kind 0 = config, 1 = pay config. */
    public void config(int status, int kind, int code, String message) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("status", status);
        data.put("kind", kind);
        data.put("code", code);
        data.put("message", message);
        collect("config", data);
    }

    /** A step of a Google purchase. */
    public void googlePay(String id1, String id2, String purchaseToken, int status, String message, int responseCode, String debugMessage, String channel) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id1", id1);
        data.put("id2", id2);
        data.put("purchase_token", purchaseToken);
        data.put("status", status);
        data.put("message", message);
        data.put("response_code", responseCode);
        data.put("debug_message", debugMessage);
        data.put("channel", channel);
        collect("google_pay", data);
    }

    /** A step of the pay-info upload. */
    public void googlePayUpload(String rechargeOrderNo, String price, String currencyCode, String status) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("recharge_order_no", rechargeOrderNo);
        data.put("price", price);
        data.put("currency", currencyCode);
        data.put("status", status);
        collect("google_pay_upload", data);
    }

    /** A game event with its values. */
    public void event(String name, Map<String, Object> values) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", name);
        // A null values map is sent as an empty object. Other maps are converted by JSONObject's
        // map constructor.
        data.put("values", values == null ? new JSONObject() : new JSONObject(values));
        collect("event", data);
    }

    public void collect(final String type, Map<String, Object> data) {
        // The JSON text is built on the calling thread, so later changes to data do not affect
        // what is sent. A null map sends {}.
        final String json = new JSONObject(data == null ? new HashMap<String, Object>() : data).toString();
        ValreLiaLoader.httpExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Goes through post, so the payload is signed and its code checked like any
                    // API call. The answer is discarded.
                    ValreLiaLoader.authApi.post(mContext, "collect", "type", type, "data", json);
                } catch (Exception e) {
                    // Failures are only logged. Nothing is retried or reported back to the caller.
                    LogUtils.e(TAG, "collect " + type + " failed: " + e);
                }
            }
        });
    }
}
