/*
 * Payment result callback that passes the game's order number first, so the caller can match each
 * result to its order.
 */
package com.valrelia.android.callbacklistener;

/**
 * Outcome of a payment, keyed by the game's own order number.
 */
public interface OrderCallbackListener {
	void onSuccess(String outTradeNo, String bsTradeNo);

	void onFailed(String outTradeNo, ValreLiaError error);

	void onError(String outTradeNo, ValreLiaError error);
}
