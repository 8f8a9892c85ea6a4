/*
 * Serializable bean that pairs an order number with its total fee. PurchaseVerifyTask fetches one
 * by trade number and sends the fee as af_revenue and the order number as af_order_id.
 */
package com.valrelia.android.model;

import java.io.Serializable;

/**
 * Revenue of an order, kept until its purchase is verified and reported.
 */
public class AppsFlyerPurchase implements Serializable {

	private String rechargeOrderNo;
	private String totalFee;

	public AppsFlyerPurchase() {
	}

	public String getRechargeOrderNo() {
		return rechargeOrderNo;
	}

	public void setRechargeOrderNo(String rechargeOrderNo) {
		this.rechargeOrderNo = rechargeOrderNo;
	}

	public String getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(String totalFee) {
		this.totalFee = totalFee;
	}
}
