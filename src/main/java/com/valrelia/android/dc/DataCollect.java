/*
 * Lazily created singleton that makes one collect call per lifecycle event, tagged dc_init,
 * dc_online, dc_offline or dc_destroy. dCInit keeps a reference to the game's DataParamsModel.
 * report builds a new map on every call from that model's current getters plus the device id, so a
 * change made later to the same model object shows up in the next report. Call dCInit first if
 * reports should carry the merchant, app, server and user ids.
 */
package com.valrelia.android.dc;

import android.app.Activity;

import com.valrelia.android.api.CollectApi;
import com.valrelia.android.dc.domain.model.DataParamsModel;
import com.valrelia.android.dc.utils.MmcId;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the game's start and its online/offline/destroy lifecycle to the SDK server's collect
 * endpoint. The parameters given to dCInit go with every later report.
 */
public class DataCollect {

    private static DataCollect instance;

    private DataParamsModel params;

    /**
     * synchronized stops two threads from each creating an instance on first use.
     */
    public static synchronized DataCollect getInstance() {
        if (instance == null) {
            instance = new DataCollect();
        }
        return instance;
    }

    public void dCInit(Activity activity, DataParamsModel model) {
        params = model;
        report(activity, "dc_init");
    }

    public void appOnline(Activity activity) {
        report(activity, "dc_online");
    }

    public void appOffline(Activity activity) {
        report(activity, "dc_offline");
    }

    public void appDestroy(Activity activity) {
        report(activity, "dc_destroy");
    }

    /**
     * Sends asynchronously; before dCInit the report carries only the device id.
     */
    private void report(Activity activity, String type) {
        Map<String, Object> data = new HashMap<String, Object>();
        if (params != null) {
            data.put("merchant_id", params.getMerchant_id());
            data.put("app_id", params.getApp_id());
            data.put("server_id", params.getServer_id());
            data.put("uid", params.getUid());
        }
        data.put("device_id", MmcId.getMyMmmcId());
        new CollectApi(activity).collect(type, data);
    }
}
