/*
 * Contract every pay channel implements: add an order, pay it and check its channel parameters,
 * each with its own callback type.
 */
package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * A pay channel: takes an order's parameters and answers through the given callback.
 */
public interface ICalravikPay {

	void addOrder(List<String> params, IAddPayOrderCallBack callBack);

	void orderPay(List<String> parameters, IOrderPayCallBack callBack);

	void orderChannelParamCheck(List<String> parameters, IOrderChannelParamCheckCallBack callBack);
}
