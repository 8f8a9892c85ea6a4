/*
 * Single callback that carries the result list, status, code, message, billing response code,
 * debug text and channel name.
 */
package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * Result of an order's payment: status 0 paid, 1 cancelled, 2 failed, 3 billing not supported, 4 already owned.
 */
public interface IOrderPayCallBack {

	void onCallBack(List<String> resultList, int status, int code, String message, int billingResponseCode, String debugMessage, String channel);
}
