/*
 * Tries up to five times to verify one stored purchase with the server, sleeping sRetryInterval
 * milliseconds after each failed try. After the first accepted try it removes the purchase from
 * GooglePurchasePreference. If every try fails, or an interrupt comes during a pause, the purchase
 * stays stored.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.pay.model.GooglePurchasePreference;
import com.valrelia.android.pay.model.PurchasePendding;
import com.valrelia.android.utils.LogUtils;

/**
 * Retries the server verification of a stored purchase; once accepted it leaves the store.
 */
public class GoogleVerifyThread extends Thread {

    private static final String TAG = "GoogleVerifyThread";

    /** Pause between two tries, in ms. */
    public static long sRetryInterval = 3000;
    private static final int sMaxTries = 5;

    private final Context mContext;
    private final PurchasePendding mPurchase;

    public GoogleVerifyThread(Context context, PurchasePendding purchase) {
        mContext = context;
        mPurchase = purchase;
    }

    @Override
    public void run() {
        for (int i = 0; i < sMaxTries; i++) {
            try {
                // The purchase's developer payload is sent as trade_no. callVerifyPurchase returns
                // true unless it throws, so only exceptions lead to another try.
                if (ValreLiaLoader.authApi.callVerifyPurchase(mContext, mPurchase.getDeveloperPayload(), mPurchase.getOrderId(),
                        mPurchase.getProductId(), mPurchase.getPurchaseToken())) {
                    new GooglePurchasePreference(mContext).removePurchase(mPurchase);
                    return;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "verify " + mPurchase.getOrderId() + " failed: " + e);
            }
            try {
                Thread.sleep(sRetryInterval);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends the thread and leaves the purchase stored.
                return;
            }
        }
    }
}
