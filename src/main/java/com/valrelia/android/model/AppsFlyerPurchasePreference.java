/*
 * Stores a list of AppsFlyerPurchase records as one serialized value under the key
 * "appsflyer_purchase_info" in the Model store named by action. Every method reads and
 * deserializes the whole list, changes it, and serializes it back. Each does this inside a lock on
 * the class object, so read-modify-write passes from different instances cannot interleave.
 * Records are matched by recharge order number: put skips duplicates, and getAppsFlyerPurchase
 * removes the record it returns.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.SerializeUtils;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerPurchasePreference extends Model {
	private static final String TAG = "AppsflyerPurchasePreference";
	public final static String action = "appsflyer_purchase";

	public AppsFlyerPurchasePreference(Context context) {
		super(context, action, false);
	}

	/**
	 * Never returns null. When nothing is stored, or deserialization yields null, a new empty list
	 * is returned.
	 */
	public List<AppsFlyerPurchase> getPurchaseList() {
		synchronized (AppsFlyerPurchasePreference.class) {
			List<AppsFlyerPurchase> retList = (List<AppsFlyerPurchase>) SerializeUtils.deSerialization(get("appsflyer_purchase_info"));
			if (retList != null) {
				LogUtils.e(TAG, "getPurchaseList: -->" + retList.size());
			} else {
				retList = new ArrayList<AppsFlyerPurchase>();
			}
			return retList;

		}
	}

	/**
	 * A null purchase is ignored. If a stored record has the same recharge order number, the
	 * method returns early and writes nothing.
	 */
	public void putPurchaseInfo(AppsFlyerPurchase purchase) {
		synchronized (AppsFlyerPurchasePreference.class) {
			if (purchase != null) {
				LogUtils.e(TAG, "putPurchaseInfo: -->" + purchase.getRechargeOrderNo());
				List<AppsFlyerPurchase> retList = (List<AppsFlyerPurchase>) SerializeUtils.deSerialization(get("appsflyer_purchase_info"));

				if (retList != null) {
					for (AppsFlyerPurchase p : retList) {
						if (p.getRechargeOrderNo().equals(purchase.getRechargeOrderNo())) {
							//already exist!
							return;
						}
					}
				} else {
					retList = new ArrayList<AppsFlyerPurchase>();
				}

				LogUtils.e(TAG, "putPurchaseInfo: add" + purchase.getRechargeOrderNo());
				retList.add(purchase);
				put("appsflyer_purchase_info", SerializeUtils.serialize(retList));

				LogUtils.e(TAG, "putPurchaseInfo: added" + purchase.getRechargeOrderNo());
			}
		}
	}

	/**
	 * Acts as a take: the matching record is removed from storage and returned. The list is
	 * written back even when nothing matched. Null is returned both when no list is stored and
	 * when no order number equals orderId.
	 */
	public AppsFlyerPurchase getAppsFlyerPurchase(String orderId) {
		synchronized (AppsFlyerPurchasePreference.class) {
			List<AppsFlyerPurchase> retList = (List<AppsFlyerPurchase>) SerializeUtils.deSerialization(get("appsflyer_purchase_info"));
			if (retList != null) {
				AppsFlyerPurchase ret = null;
				for (AppsFlyerPurchase purchase : retList) {
					if (purchase.getRechargeOrderNo().equals(orderId)) {
						// remove it
						retList.remove(purchase);
						ret = purchase;
						// Leaving the for-each right after the removal is required, because
						// iterating further over a list changed this way would throw
						// ConcurrentModificationException.
						break;

					}
				}
				put("appsflyer_purchase_info", SerializeUtils.serialize(retList));
				return ret;
			} else {
				return null;
			}

		}
	}

	/**
	 * Removes only the first entry whose order number matches. purchase must be non-null, since
	 * its order number is read for the log line. Nothing is written when no list is stored.
	 */
	public void removePurchase(AppsFlyerPurchase purchase) {
		synchronized (AppsFlyerPurchasePreference.class) {
			LogUtils.e(TAG, "removePurchase: -->" + purchase.getRechargeOrderNo());
			List<AppsFlyerPurchase> retList = (List<AppsFlyerPurchase>) SerializeUtils.deSerialization(get("appsflyer_purchase_info"));
			if (retList != null) {
				for (int i = 0; i < retList.size(); i++) {
					if (retList.get(i).getRechargeOrderNo().equals(purchase.getRechargeOrderNo())) {
						// removed
						retList.remove(i);
						break;
					}
				}

				LogUtils.e(TAG, "removePurchase-finished: -->");
				put("appsflyer_purchase_info", SerializeUtils.serialize(retList));
			}
		}
	}
}
