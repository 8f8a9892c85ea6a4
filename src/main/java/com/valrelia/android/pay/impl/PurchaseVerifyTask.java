/*
 * Verifies a just-completed purchase with the server off the main thread, then reports the order's
 * outcome through googlePay.orderPayCallBack on the main thread. On success it removes the
 * pre-stored purchase and sends a revenue event if GooglePay holds revenue data for the trade
 * number. It then appends the trade number and order id to the shared resultList and calls back
 * with status 0. On failure it saves the purchase as bad and calls back with status 2, code 1001
 * and the message.
 */
package com.valrelia.android.pay.impl;

import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.model.AppsFlyerPurchase;
import com.valrelia.android.utils.DialogUtil;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * Has the server verify a new purchase, then answers the order's callback (status 0 / code 1000 when verified).
 */
class PurchaseVerifyTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "GooglePay";

	private final GooglePay googlePay;
	private final Purchase purchase;
	private final String tradeNo;
	private final String productId;
	/**
	 * Default text for a false answer from the server, replaced by the exception's message when
	 * the call throws.
	 */
	private String message = "verify_purchase_failed";

	PurchaseVerifyTask(GooglePay googlePay, Purchase purchase) {
		this.googlePay = googlePay;
		this.purchase = purchase;
		this.tradeNo = purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedProfileId();
		this.productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		try {
			return ValreLiaLoader.authApi.callVerifyPurchase(googlePay.mContext, tradeNo, purchase.getOrderId(), productId, purchase.getPurchaseToken());
		} catch (ValreLiaExceptionCode | IOException | HttpException e) {
			LogUtils.printExceptionStackTrace(e);
			message = e.getMessage();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean verified) {
		// Closes any progress dialog before answering, on both the success and failure paths.
		DialogUtil.dismissDialog();
		LogUtils.d(TAG, "verifyPurchase,tradeNo=" + tradeNo + ",verified=" + verified);
		if (verified != null && verified) {
			googlePay.removePreStorePurchase(purchase);
			AppsFlyerPurchase revenue = googlePay.getAppsFlyerPurchaseInfo(tradeNo);
			if (revenue != null) {
				Map<String, Object> values = new HashMap<>();
				values.put("af_revenue", revenue.getTotalFee());
				values.put("af_order_id", revenue.getRechargeOrderNo());
				values.put("af_content_id", productId);
				new CollectApi(googlePay.mContext).event("af_purchase", values);
			}
			// resultList belongs to GooglePay and is only appended to here, never cleared.
			googlePay.resultList.add(tradeNo);
			googlePay.resultList.add(purchase.getOrderId());
			googlePay.orderPayCallBack.onCallBack(googlePay.resultList, 0, 1000, "success", BillingClient.BillingResponseCode.OK, "", "google");
		} else {
			// Kept and retried by GoogleVerifyThread.
			googlePay.saveBadPurchase(purchase);
			googlePay.orderPayCallBack.onCallBack(googlePay.resultList, 2, 1001, message, BillingClient.BillingResponseCode.OK, "", "google");
		}
	}
}
