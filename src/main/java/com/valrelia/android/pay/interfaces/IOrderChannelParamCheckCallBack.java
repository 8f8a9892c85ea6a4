package com.valrelia.android.pay.interfaces;

/**
 * Callback of ICalravikPay.orderChannelParamCheck.
 */
public interface IOrderChannelParamCheckCallBack {
}
