/*
 * Tries up to five times to upload one GooglePayInfo through ValreLiaLoader.authApi, sleeping
 * sRetryInterval milliseconds after each failed try. After the first accepted try it removes the
 * info from GooglePayInfoPreference. If every try fails, or the thread is interrupted while
 * sleeping, the info stays stored.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoPreference;
import com.valrelia.android.utils.LogUtils;

/**
 * Retries the upload of stored pay info; once accepted it leaves the store.
 */
public class GooglePayInfoUploadThread extends Thread {

    private static final String TAG = "GooglePayInfoUploadThread";

    /** Pause between two tries, in ms. */
    public static long sRetryInterval = 3000;
    private static final int sMaxTries = 5;

    private final Context mContext;
    private final GooglePayInfo mInfo;

    public GooglePayInfoUploadThread(Context context, GooglePayInfo info) {
        mContext = context;
        mInfo = info;
    }

    @Override
    public void run() {
        for (int i = 0; i < sMaxTries; i++) {
            try {
                // uploadGooglePayInfo returns true whenever the server answers code 0, so only
                // exceptions lead to another try.
                if (ValreLiaLoader.authApi.uploadGooglePayInfo(mContext, mInfo.getRechargeOrderNo(), mInfo.getUid(), mInfo.getPrice(), mInfo.getPriceCurrencyCode())) {
                    new GooglePayInfoPreference(mContext).removeInfo(mInfo);
                    return;
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "upload " + mInfo.getRechargeOrderNo() + " failed: " + e);
            }
            try {
                // This also sleeps after the fifth failure, just before the loop ends.
                Thread.sleep(sRetryInterval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
