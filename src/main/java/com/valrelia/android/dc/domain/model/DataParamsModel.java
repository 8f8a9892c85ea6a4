/*
 * Plain bean of four string ids. DataCollect.report copies each getter into the keys merchant_id,
 * app_id, server_id and uid, so an unset field goes into the map as a null value.
 */
package com.valrelia.android.dc.domain.model;

/**
 * Game parameters the data collection adds to each report.
 */
public class DataParamsModel {

    private String merchant_id;
    private String app_id;
    private String server_id;
    private String uid;

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
