/*
 * Queues one-time Play Billing purchases as PurchasePendding entries, serialized together as one
 * list under "google_purchase" through the inherited get and put. Adding and removing each
 * deserialize the whole list, change it and write it back while holding the class lock, so calls
 * from different instances or threads cannot lose each other's updates. Both removePurchase
 * overloads do the same work and match on order id. One takes a billing Purchase and the other
 * takes a stored PurchasePendding entry, as returned by getPurchaseList.
 */
package com.valrelia.android.pay.model;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.valrelia.android.model.Model;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SerializeUtils;

import java.util.ArrayList;
import java.util.List;

public class GooglePurchasePreference extends Model {

    private static final String TAG = "GooglePurchasePreference";
    public static final String action = "google_pay";

    public GooglePurchasePreference(Context context) {
        super(context, action, false);
    }

    /**
     * 获取一次性商品购买列表
     */
    public List<PurchasePendding> getPurchaseList(){
        synchronized (GooglePurchasePreference.class){
            // When nothing is stored, the method returns a new empty list. The list is never
            // written back here, so edits to it are not stored by this method.
            List<PurchasePendding> list = (List<PurchasePendding>) SerializeUtils.deSerialization(get("google_purchase"));
            if (list != null) {
                LogUtils.e(TAG,"getPurchaseList: -->"+list.size());
            } else {
                list = new ArrayList<>();
            }
            return list;
        }
    }

    /**
     * 添加一次性购买的商品
     */
    public void putPurchaseInfo(Purchase purchase){
        synchronized (GooglePurchasePreference.class){
            if(purchase!=null){
                LogUtils.e(TAG,"putPurchaseInfo: -->"+purchase.getOrderId());
                List<PurchasePendding> list = (List<PurchasePendding>) SerializeUtils.deSerialization(get("google_purchase"));
                if (list != null) {
                    for (PurchasePendding purchasePendding : list) {
                        if (purchasePendding.getDeveloperPayload().equals(purchase.getAccountIdentifiers().getObfuscatedProfileId())){
                            return;
                        }
                    }
                } else {
                    list = new ArrayList<>();
                }
                LogUtils.e(TAG,"putPurchaseInfo: add"+purchase.getOrderId());
                // The Purchase is wrapped in a PurchasePendding before storing, so the stored list
                // only ever holds that type.
                list.add(new PurchasePendding(purchase));
                put("google_purchase", SerializeUtils.serialize(list));
                LogUtils.e(TAG,"putPurchaseInfo: added"+purchase.getOrderId());
            }
        }
    }

    /**
     * 删除请求上报的一次性购买商品
     */
    public void removePurchase(Purchase purchase){
        synchronized (GooglePurchasePreference.class){
            LogUtils.e(TAG,"removePurchase: -->"+purchase.getOrderId());
            List<PurchasePendding> list = (List<PurchasePendding>) SerializeUtils.deSerialization(get("google_purchase"));
            if (list != null) {
                // The loop stops after the first entry whose order id matches. The list is
                // rewritten even when no entry matched.
                for (int i =0 ; i < list.size(); i++) {
                    PurchasePendding googlePayInfo = list.get(i);
                    if(googlePayInfo.getOrderId().equals(purchase.getOrderId())){
                        list.remove(i);
                        break;
                    }
                }
                put("google_purchase",SerializeUtils.serialize(list));
            }
        }
    }

    /**
     * Does the same removal as the Purchase overload, for callers that hold an entry taken from
     * getPurchaseList.
     */
    public void removePurchase(PurchasePendding purchase){
        synchronized (GooglePurchasePreference.class){
            LogUtils.e(TAG,"removePurchase: -->"+purchase.getOrderId());
            List<PurchasePendding> list = (List<PurchasePendding>) SerializeUtils.deSerialization(get("google_purchase"));
            if (list != null) {
                for (int i =0 ; i < list.size(); i++) {
                    PurchasePendding googlePayInfo = list.get(i);
                    if(googlePayInfo.getOrderId().equals(purchase.getOrderId())){
                        list.remove(i);
                        break;
                    }
                }
                put("google_purchase",SerializeUtils.serialize(list));
            }
        }
    }
}
