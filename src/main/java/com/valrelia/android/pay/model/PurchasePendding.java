/*
 * Serializable copy of the four Purchase values needed to verify the purchase later. They are
 * taken once in the constructor, so the stored object does not hold the Purchase itself.
 */
package com.valrelia.android.pay.model;

import com.android.billingclient.api.Purchase;

import java.io.Serializable;

/**
 * What a purchase waiting for server verification needs, kept in GooglePurchasePreference.
 */
public class PurchasePendding implements Serializable {

	private final String orderId;
	private final String developerPayload;
	private final String productId;
	private final String purchaseToken;

	public PurchasePendding(Purchase purchase) {
		this.orderId = purchase.getOrderId();
		// Null when the purchase carries no account identifiers.
		this.developerPayload = purchase.getAccountIdentifiers() == null ? null : purchase.getAccountIdentifiers().getObfuscatedProfileId();
		// Only the first product id is kept, and a purchase with no products stores an empty
		// string.
		this.productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
		this.purchaseToken = purchase.getPurchaseToken();
	}

	public String getOrderId() {
		return orderId;
	}

	/** The obfuscated profile id set on the billing flow: the server's trade no. */
	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getProductId() {
		return productId;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
