/*
 * Keeps a list of GooglePayInfo records, one per recharge order number, serialized as a single
 * value under "google_upload_info" through the inherited get and put. Each method reads and
 * deserializes the whole list, changes it, and writes the whole list back. All of this happens
 * while holding the class lock, so calls from any instance or thread cannot overwrite each other's
 * changes. A value that deserializes to null is treated as an empty list.
 */
package com.valrelia.android.pay.model;

import android.content.Context;

import com.valrelia.android.model.Model;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SerializeUtils;

import java.util.ArrayList;
import java.util.List;

public class GooglePayInfoPreference extends Model{

    private static final String TAG = "GooglePayInfoPreference";
    public static final String action = "google_pay_info";

    public GooglePayInfoPreference(Context context) {
        super(context, action, false);
    }

    /**
     * 获取上报列表
     */
    public List<GooglePayInfo> getInfoList(){
        synchronized (GooglePayInfoPreference.class){
            // A null result means nothing is stored yet, so callers always get a non-null list.
            // This method never writes the list back, so changing the returned list does not
            // change what is stored.
            List<GooglePayInfo> list = (List<GooglePayInfo>) SerializeUtils.deSerialization(get("google_upload_info"));
            if (list != null) {
                LogUtils.e(TAG,"getInfoList: -->"+list.size());
            } else {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * 添加待上报的列表
     */
    public void putInfo(GooglePayInfo info){
        synchronized (GooglePayInfoPreference.class){
            if(info != null){
                LogUtils.e(TAG,"putInfo: -->"+info.getRechargeOrderNo());
                List<GooglePayInfo> list = (List<GooglePayInfo>) SerializeUtils.deSerialization(get("google_upload_info"));
                if (list != null) {
                    for (GooglePayInfo googlePayInfo : list) {
                        // Order numbers act as the key. If the order is already queued, the method
                        // returns without writing, so adding the same order twice keeps a single
                        // entry.
                        if (info.getRechargeOrderNo().equals(googlePayInfo.getRechargeOrderNo())) {
                            return;
                        }
                    }
                } else {
                    list = new ArrayList<>();
                }
                LogUtils.e(TAG,"putInfo: add"+info.getRechargeOrderNo());
                list.add(info);
                put("google_upload_info", SerializeUtils.serialize(list));
                LogUtils.e(TAG,"putInfo: added"+info.getRechargeOrderNo());
            }
        }
    }

    /**
     * 从上报列表中删除数据
     */
    public void removeInfo(GooglePayInfo info){
        synchronized (GooglePayInfoPreference.class){
            LogUtils.e(TAG,"removeInfo: -->"+info.getRechargeOrderNo());
            List<GooglePayInfo> list = (List<GooglePayInfo>) SerializeUtils.deSerialization(get("google_upload_info"));
            if (list != null) {
                // Only the first entry with a matching order number is removed. The list is
                // written back even when nothing matched, but only if a list was stored.
                for (int i =0 ; i < list.size(); i++) {
                    GooglePayInfo googlePayInfo = list.get(i);
                    if(googlePayInfo.getRechargeOrderNo().equals(info.getRechargeOrderNo())){
                        list.remove(i);
                        break;
                    }
                }
                put("google_upload_info",SerializeUtils.serialize(list));
            }
        }
    }
}
