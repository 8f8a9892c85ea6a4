/*
 * Asks the server once, off the main thread, to verify a purchase that is already owned, then acts
 * on the answer on the main thread. doInBackground turns any exception into false, so
 * onPostExecute sees only true or false. True drops the purchase from the pre-store and anything
 * else saves it as a bad purchase. No dialog is shown and no order callback is made.
 */
package com.valrelia.android.pay.impl;

import android.os.AsyncTask;

import com.android.billingclient.api.Purchase;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Records with the server an owned purchase found at connect; it leaves the pre-store once accepted.
 */
class PurchaseRecordTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "GooglePay";

	private final PurchasesQueryListener listener;
	private final Purchase purchase;

	PurchaseRecordTask(PurchasesQueryListener listener, Purchase purchase) {
		this.listener = listener;
		this.purchase = purchase;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// The profile id in the purchase's account identifiers is used as the trade number, and it
		// is null when the identifiers are absent.
		String tradeNo = purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedProfileId();
		// Only the first product is sent, and an empty product list sends an empty string.
		String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
		try {
			return ValreLiaLoader.authApi.callVerifyPurchase(listener.googlePay.mContext, tradeNo, purchase.getOrderId(), productId, purchase.getPurchaseToken());
		} catch (ValreLiaExceptionCode | IOException | HttpException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean recorded) {
		LogUtils.d(TAG, "recordPurchase,orderId=" + purchase.getOrderId() + ",recorded=" + recorded);
		if (recorded != null && recorded) {
			listener.googlePay.removePreStorePurchase(purchase);
		} else {
			// Kept and retried by GoogleVerifyThread.
			listener.googlePay.saveBadPurchase(purchase);
		}
	}
}
