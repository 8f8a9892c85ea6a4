/*
 * Serializable price record for one order, holding the user id, order number, price and currency
 * code, all as strings.
 */
package com.valrelia.android.pay.model;

import java.io.Serializable;

/**
 * Price of an order's product, uploaded to the server (kept in GooglePayInfoPreference until it is).
 */
public class GooglePayInfo implements Serializable {

	private String uid;
	private String rechargeOrderNo;
	/**
	 * The price is kept as text, and its currency is held separately in priceCurrencyCode.
	 */
	private String price;
	private String priceCurrencyCode;

	public GooglePayInfo() {
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getRechargeOrderNo() {
		return rechargeOrderNo;
	}

	public void setRechargeOrderNo(String rechargeOrderNo) {
		this.rechargeOrderNo = rechargeOrderNo;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public void setPriceCurrencyCode(String priceCurrencyCode) {
		this.priceCurrencyCode = priceCurrencyCode;
	}

	@Override
	public String toString() {
		// Prints all four fields for logs, and an unset field appears as the word null.
		return "GooglePayInfo{uid=" + uid + ", rechargeOrderNo=" + rechargeOrderNo + ", price=" + price + ", priceCurrencyCode=" + priceCurrencyCode + "}";
	}
}
