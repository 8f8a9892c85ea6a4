package com.valrelia.android.pay.interfaces;

/**
 * Callback of ICalravikPay.addOrder.
 */
public interface IAddPayOrderCallBack {
}
