/*
 * Handles the owned-purchase list requested by GooglePay.getPurchase. On an OK response, each
 * purchase with a non-empty order id is saved locally, consumed, and passed to a
 * PurchaseRecordTask on the shared HTTP executor. Non-OK responses and null or empty lists end
 * without action, and nothing here reaches the order callback.
 */
package com.valrelia.android.pay.impl;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.utils.LogUtils;

import java.util.List;

class PurchasesQueryListener implements PurchasesResponseListener {

    /**
     * Owner whose package-private save and consume methods are called for each qualifying
     * purchase.
     */
    final GooglePay googlePay;

    PurchasesQueryListener(GooglePay googlePay) {
        this.googlePay = googlePay;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //获取历史交易信息
            LogUtils.d("GooglePay", "getPurchases size:" + (list == null ? "null" : String.valueOf(list.size())));
            if (list != null && list.size() != 0) {
                for (Purchase purchase : list) {
                    LogUtils.d("GooglePay", "getPurchases item:" + purchase.getOriginalJson());
                    // Purchases without an order id are skipped entirely: they are not saved,
                    // consumed or recorded.
                    if (!TextUtils.isEmpty(purchase.getOrderId())) {
                        LogUtils.e("GooglePay", "getPurchase: orderId-->" + purchase.getOrderId());
                        LogUtils.e("GooglePay", "getPurchase: mDeveloperPayload-->" + (purchase.getAccountIdentifiers() == null ? "null" : purchase.getAccountIdentifiers().getObfuscatedProfileId()));
                        LogUtils.e("GooglePay", "getPurchase: mPurchaseState-->" + purchase.getPurchaseState());
                        googlePay.savePreStorePurchase(purchase);
                        googlePay.consumePurchase(purchase);
                        // The task receives this listener, not GooglePay, together with the
                        // purchase.
                        PurchaseRecordTask task = new PurchaseRecordTask(this, purchase);
                        task.executeOnExecutor(ValreLiaLoader.httpExecutorService);
                    }
                }
            }
        }
    }
}
