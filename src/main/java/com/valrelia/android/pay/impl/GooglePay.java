/*
 * Drives a single Google Play in-app purchase for one order and reports each step to a backend
 * collector. orderPay keeps the caller's parameters and callback, then startSetup checks Play
 * services and connects the shared BillingClient. On connection, three asynchronous calls run side
 * by side: consuming purchases still owned, reporting the product price, and launching the billing
 * flow. The billing result comes back in onPurchasesUpdated, which stores, reports, consumes and
 * verifies each purchase. Failures and cancels reach the IOrderPayCallBack as a status, a code and
 * the billing response code.
 */
package com.valrelia.android.pay.impl;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.GooglePayInfoUploadThread;
import com.valrelia.android.api.GoogleVerifyThread;
import com.valrelia.android.api.CalravikAuthApiConifg;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.model.AppsFlyerPurchase;
import com.valrelia.android.model.AppsFlyerPurchasePreference;
import com.valrelia.android.model.CoreModel;
import com.valrelia.android.pay.interfaces.IAddPayOrderCallBack;
import com.valrelia.android.pay.interfaces.ICalravikPay;
import com.valrelia.android.pay.interfaces.IOrderChannelParamCheckCallBack;
import com.valrelia.android.pay.interfaces.IOrderPayCallBack;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoPreference;
import com.valrelia.android.pay.model.GooglePurchasePreference;
import com.valrelia.android.pay.model.PurchasePendding;
import com.valrelia.android.utils.DialogUtil;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpException;

/**
 * Registered as the PurchasesUpdatedListener of its own BillingClient, so the outcome of any flow
 * started by launchPay arrives in onPurchasesUpdated.
 */
public class GooglePay implements ICalravikPay, PurchasesUpdatedListener {

	private static final String TAG = "GooglePay";

	/**
	 * Activity used for the Play services check, for building the client, for launching the
	 * billing flow, and as the context of every preference and collector.
	 */
	Activity mContext;

	/**
	 * Replaced on each orderPay; every listener below reports through whichever callback was set
	 * last.
	 */
	IOrderPayCallBack orderPayCallBack;

	private List<String> paramsList;

	/**
	 * Built on the first startSetup and reused afterwards; disconnect ends its connection but
	 * keeps the reference.
	 */
	private BillingClient billingClient = null;
	/**
	 * Assigned only in startSetup after the Play services check and in verify, so a Play services
	 * failure on the very first order hands null to the callback.
	 */
	List<String> resultList;

	private String totalFee = "";

	public GooglePay(Activity ctx) {
		this.mContext = ctx;
	}

	@Override
	public void addOrder(List<String> params, IAddPayOrderCallBack callBack) {

	}

	/**
	 * The callback and the parameter copy must be set before startSetup, because the asynchronous
	 * listeners it starts read both fields. Reading indices 0 and 3 here throws
	 * IndexOutOfBoundsException for lists shorter than four.
	 */
	@Override
	public void orderPay(List<String> parameters, IOrderPayCallBack callBack) {
		this.orderPayCallBack = callBack;
		paramsList = new ArrayList<>(parameters);
		//保存Appsflyer实时收入上报需要的数据
		saveAppsFlyerPurchaseInfo(paramsList.get(0), paramsList.get(3));
		startSetup();
	}

	@Override
	public void orderChannelParamCheck(List<String> parameters, IOrderChannelParamCheckCallBack callBack) {

	}

	/**
	 * Any result other than ConnectionResult.SUCCESS ends the attempt with status 3 and code 1003,
	 * passing the availability code as the response code; no connection is tried.
	 */
	private void startSetup() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int state = googleApiAvailability.isGooglePlayServicesAvailable(mContext);
		if (state != ConnectionResult.SUCCESS) {
			LogUtils.d(TAG, "google_api_not_availability , error code is " + state);
			orderPayCallBack.onCallBack(resultList, 3, 1003, "Billing_not_support", state, "", "google");
			return;
		}
		resultList = new ArrayList<>();
		// Pending purchases are enabled and this object becomes the purchase listener; the builder
		// runs only while the field is null.
		if (billingClient == null) {
			//初始化platform
			billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();            
		}
		//建立连接
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				LogUtils.d(TAG, "startConnection,code=" + billingResult.getResponseCode());
				// None of the three calls waits for another. getPurchase consumes purchases still
				// owned so the same INAPP product can be bought again, queryDetailAsync reports
				// price and currency, and querySkuDetail shows the payment sheet.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {//连接成功
					//获取历史购买信息，进行必要的消耗
					getPurchase();
					queryDetailAsync(paramsList.get(1));
					//查询商品
					querySkuDetail(paramsList.get(1));
				} else {
					//上报Google不支持
					new CollectApi(mContext).googlePay(paramsList.get(0), paramsList.get(1), "", billingResult.getResponseCode(), billingResult.getDebugMessage(), billingResult.getResponseCode(), billingResult.getDebugMessage(), "google");
					// A refused setup is reported to the collector and also returned as status 3
					// with the billing response code, matching the Play services failure path.
					orderPayCallBack.onCallBack(resultList, 3, 1003, "Billing_not_support", billingResult.getResponseCode(), "", "google");
				}
			}

			// A lost service connection is reported with code 1001 and the -9999 marker, and the
			// order ends with status 2; nothing here reconnects.
			@Override
			public void onBillingServiceDisconnected() {
				//上报连接失败
				new CollectApi(mContext).googlePay(paramsList.get(0), paramsList.get(1), "", 1001, "onServiceDisconnected", -9999, "onServiceDisconnected", "google");
				orderPayCallBack.onCallBack(resultList, 2, 1001, "onServiceDisconnected", -9999, "", "google");
			}
		});
	}

    /**
     * Queries one INAPP product by id and starts a billing flow for every ProductDetails returned.
     * An OK response with an empty list starts nothing and sends no callback.
     */
    private void querySkuDetail(String skuId) {
        List<QueryProductDetailsParams.Product> productList = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(skuId).setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                LogUtils.d(TAG, "querySkuDetailsAsync,code=" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (ProductDetails skuDetails : list) {
                        launchPay(skuDetails);
                    }
                } else {
                    //返回支付失败
                    orderPayCallBack.onCallBack(new ArrayList(), 2, 1001, "getBuyIntent_response_code_is_error", billingResult.getResponseCode(), billingResult.getDebugMessage(), "google");
                }
            }
        });
    }

    /**
     * Opens the Play payment sheet for one product, tagged with the account id (index 4) and
     * profile id (index 5). The profile id comes back in the purchase's AccountIdentifiers and is
     * logged elsewhere as the developer payload.
     */
    private void launchPay(ProductDetails skuDetails) {
        //调用api展示支付视图
        List<BillingFlowParams.ProductDetailsParams> paramsList = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build());
        // The local paramsList shadows the field, so the order parameters are read through
        // this.paramsList.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).setObfuscatedAccountId(this.paramsList.get(4)).setObfuscatedProfileId(this.paramsList.get(5)).build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mContext, flowParams);
        LogUtils.d(TAG, "launchBillingFlow,code=" + billingResult.getResponseCode());
        LogUtils.d(TAG, "launchBillingFlow,message=" + billingResult.getDebugMessage());
        // ITEM_ALREADY_OWNED re-queries owned purchases so the leftover one gets consumed, then
        // ends with status 4 and code 1004. An OK result sends nothing here, because the payment
        // outcome arrives later in onPurchasesUpdated.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            getPurchase();
            orderPayCallBack.onCallBack(new ArrayList(), 4, 1004, "handleActivityResult:billing_response_result_item_already_owned", billingResult.getResponseCode(), "billing_response_result_item_already_owned", "google");
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            orderPayCallBack.onCallBack(new ArrayList(), 2, 1001, "getBuyIntent_response_code_is_error", billingResult.getResponseCode(), "", "google");
        }
    }


	/**
	 * 消耗商品
	 *
	 * @param purchase 要消耗的购买
	 */
	final void consumePurchase(Purchase purchase) {
		// Consuming by purchase token is what lets an INAPP product be bought again. The method is
		// package-private so PurchasesQueryListener can consume purchases found by getPurchase.
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				LogUtils.d(TAG, "onConsumeResponse,code=" + billingResult.getResponseCode());
				String developerPayload = purchase.getAccountIdentifiers() == null ? "null" : purchase.getAccountIdentifiers().getObfuscatedProfileId();
				// Success is reported as 3000. Failure is reported as 3001 with the first product
				// id appended, or nothing appended when the purchase lists no products. Neither
				// outcome reaches the order callback.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					//上报消耗成功
					new CollectApi(mContext).googlePay(developerPayload, purchase.getOrderId(), purchase.getPurchaseToken(), 3000, "consuming_sku_succeed", billingResult.getResponseCode(), "", "google");
				} else {
					//上报消耗失败
					new CollectApi(mContext).googlePay(developerPayload, purchase.getOrderId(), purchase.getPurchaseToken(), 3001, "consuming_sku_failed:" + (purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0)), billingResult.getResponseCode(), "", "google");
				}
				LogUtils.e(TAG, "run: 消耗完成");
			}
		};
		LogUtils.d(TAG, "consumePurchase,start consume");
		billingClient.consumeAsync(consumeParams, listener);
	}

    /**
     * Lists INAPP purchases the user still owns; PurchasesQueryListener saves, consumes and
     * records each one that has an order id.
     */
    private void getPurchase() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesQueryListener(this));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        LogUtils.d(TAG, "onPurchasesUpdated,code=" + billingResult.getResponseCode());
        // Each purchase is saved locally before it is reported, consumed and verified, so a record
        // exists before those steps run. This branch sends no order callback itself.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
            	//保存本地支付信息
            	savePreStorePurchase(purchase);
              
            	new CollectApi(mContext).googlePay(purchase.getAccountIdentifiers() == null ? "null" : purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), purchase.getPurchaseToken(), 1001, "handleActivityResult:user_has_paid_money", billingResult.getResponseCode(), "billing_response_result_ok", "google");
                //执行消耗
                consumePurchase(purchase);
                verify(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancel drops the revenue entry saved in orderPay for this order number and ends
            // with status 1 and code 1002.
            removeAppsFlyerPurchaseInfo(paramsList.get(0));
            orderPayCallBack.onCallBack(new ArrayList(), 1, 1002, "handleActivityResult:user_cancel_pay", billingResult.getResponseCode(), "", "google");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Same handling as the ITEM_ALREADY_OWNED case in launchPay.
            getPurchase();
            orderPayCallBack.onCallBack(new ArrayList(), 4, 1004, "handleActivityResult:billing_response_result_item_already_owned", billingResult.getResponseCode(), "billing_response_result_item_already_owned", "google");
        } else {
            // Any other response code, including OK with a null list, ends with status 2 and code
            // 1001.
            orderPayCallBack.onCallBack(new ArrayList(), 2, 1001, "handleActivityResult:response_error", billingResult.getResponseCode(), "", "google");
        }
    }

    /**
     * Stores the purchase and starts a GoogleVerifyThread for it at once, whereas
     * savePreStorePurchase only stores.
     */
    final void saveBadPurchase(Purchase purchase) {
        GooglePurchasePreference preference = new GooglePurchasePreference(mContext);
        preference.putPurchaseInfo(purchase);
        PurchasePendding pendding = new PurchasePendding(purchase);
        GoogleVerifyThread thread = new GoogleVerifyThread(mContext, pendding);
        thread.start();
    }

    /**
     * Called from uploadPayInfo's background work when the upload fails; it stores the info again
     * and starts a GooglePayInfoUploadThread for it.
     */
    private void saveBadPayInfo(final GooglePayInfo info) {
        GooglePayInfoPreference preference = new GooglePayInfoPreference(mContext);
        preference.putInfo(info);
        GooglePayInfoUploadThread thread = new GooglePayInfoUploadThread(mContext, info);
        thread.start();
    }

    final void savePreStorePurchase(Purchase purchase) {
        LogUtils.e(TAG, "savePreStorePurchase: " + purchase.getOrderId());
        GooglePurchasePreference preference = new GooglePurchasePreference(mContext);
        preference.putPurchaseInfo(purchase);
    }

    private List<PurchasePendding> getPreStorePurchase() {
        GooglePurchasePreference preference = new GooglePurchasePreference(mContext);
        return preference.getPurchaseList();
    }

    private void savePreStorePayInfo(GooglePayInfo info) {
        LogUtils.e(TAG, "savePreStorePayInfo: " + info.getRechargeOrderNo());
        GooglePayInfoPreference preference = new GooglePayInfoPreference(mContext);
        preference.putInfo(info);
    }

    final void removePreStorePurchase(Purchase purchase) {
        LogUtils.e(TAG, "removePreStorePurchase: " + purchase.getOrderId());
        GooglePurchasePreference preference = new GooglePurchasePreference(mContext);
        preference.removePurchase(purchase);
    }

    private void removeProStorePayInfo(GooglePayInfo info) {
        GooglePayInfoPreference preference = new GooglePayInfoPreference(mContext);
        preference.removeInfo(info);
    }

    /**
     * Saved only when revenue reporting is enabled and an AppsFlyer dev key is set. The entry is
     * keyed by the recharge order number and carries the total fee from index 3.
     */
    private void saveAppsFlyerPurchaseInfo(String rechargeOrderNo, String totalFee) {
		if (CalravikAuthApiConifg.sharedConfig().enableReportRevenue() 
				&& !TextUtils.isEmpty(CoreModel.appsflyer_dev_key)) {
			AppsFlyerPurchase purchase = new AppsFlyerPurchase();
			purchase.setRechargeOrderNo(rechargeOrderNo);
			purchase.setTotalFee(totalFee);
			LogUtils.e(TAG, "saveAppsFlyerPurchaseInfo: " + purchase.getRechargeOrderNo());
			AppsFlyerPurchasePreference preference = new AppsFlyerPurchasePreference(mContext);
			preference.putPurchaseInfo(purchase);
		}
	}

	/**
	 * Uses the same gate as the save; only the order number is set on the entry passed to
	 * removePurchase.
	 */
	private void removeAppsFlyerPurchaseInfo(String rechargeOrderNo) {
		if (CalravikAuthApiConifg.sharedConfig().enableReportRevenue() 
				&& !TextUtils.isEmpty(CoreModel.appsflyer_dev_key)) {
			AppsFlyerPurchase purchase = new AppsFlyerPurchase();
			purchase.setRechargeOrderNo(rechargeOrderNo);
			AppsFlyerPurchasePreference preference = new AppsFlyerPurchasePreference(mContext);
			preference.removePurchase(purchase);
		}
	}

	/**
	 * Returns null when revenue reporting is off or no dev key is set; otherwise returns whatever
	 * the preference holds for orderId.
	 */
	final AppsFlyerPurchase getAppsFlyerPurchaseInfo(String orderId) {
		if (CalravikAuthApiConifg.sharedConfig().enableReportRevenue()
				&& !TextUtils.isEmpty(CoreModel.appsflyer_dev_key)) {
			AppsFlyerPurchasePreference preference = new AppsFlyerPurchasePreference(mContext);
			LogUtils.e(TAG, "getAppsFlyerPurchaseInfo: " + orderId);
			return preference.getAppsFlyerPurchase(orderId);
		}
		return null;
	}

    /**
     * 校验购买订单
     *
     * @param purchase 要校验的购买
     */
    private void verify(Purchase purchase) {
        // Starts verification: shows a loading dialog, resets resultList, then runs
        // PurchaseVerifyTask for this purchase on ValreLiaLoader.httpExecutorService.
        DialogUtil.showProgress(mContext, null, CalravikSDKR.string.valrelia_loading, true, false);
        resultList = new ArrayList();
        LogUtils.e(TAG, "verify: data-->" + purchase.getOriginalJson());
        LogUtils.e(TAG, "verify: sign-->" + purchase.getSignature());
        PurchaseVerifyTask task = new PurchaseVerifyTask(this, purchase);
        task.executeOnExecutor(ValreLiaLoader.httpExecutorService);
    }

    /**
     * Stores the price info first, reports 1002, then uploads it on the shared HTTP executor. The
     * stored copy is removed only when the upload returns true.
     */
    private void uploadPayInfo(final GooglePayInfo googlePayInfo) {
        LogUtils.e(TAG, "uploadPayInfo: " + googlePayInfo.toString());
        //统计
        savePreStorePayInfo(googlePayInfo);
        final CollectApi collectApi = new CollectApi(mContext);
        collectApi.googlePayUpload(googlePayInfo.getRechargeOrderNo(), googlePayInfo.getPrice(), googlePayInfo.getPriceCurrencyCode(), "1002");
        AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    return ValreLiaLoader.authApi.uploadGooglePayInfo(mContext, googlePayInfo.getRechargeOrderNo(), googlePayInfo.getUid(), googlePayInfo.getPrice(), googlePayInfo.getPriceCurrencyCode());
                } catch (ValreLiaExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                    collectApi.googlePayUpload(googlePayInfo.getRechargeOrderNo(), googlePayInfo.getPrice(), googlePayInfo.getPriceCurrencyCode(), "2005");
                    if (e.mCode == -100099) {//授权失败
                        saveBadPayInfo(googlePayInfo);
                    }
                } catch (IOException | HttpException e) {
                    LogUtils.printExceptionStackTrace(e);
                    saveBadPayInfo(googlePayInfo);
                }
                // Every exception path reaches this null return, which onPostExecute treats like
                // false.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // true reports 1003 and deletes the stored info; false or null reports 2006 and
                // leaves it stored.
                if (aBoolean != null && aBoolean) {
                    collectApi.googlePayUpload(googlePayInfo.getRechargeOrderNo(), googlePayInfo.getPrice(), googlePayInfo.getPriceCurrencyCode(), "1003");
                    removeProStorePayInfo(googlePayInfo);
                } else {
                    collectApi.googlePayUpload(googlePayInfo.getRechargeOrderNo(), googlePayInfo.getPrice(), googlePayInfo.getPriceCurrencyCode(), "2006");
                }
            }
        };
        task.executeOnExecutor(ValreLiaLoader.httpExecutorService);
    }

	/**
	 * Queries the same product as querySkuDetail, only to report its price. It reports 1001 when
	 * the product is found and 2004 when the query fails or returns nothing.
	 */
	private void queryDetailAsync(String skuId) {
		final CollectApi collectApi = new CollectApi(mContext);
		List<QueryProductDetailsParams.Product> productList = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(skuId).setProductType(BillingClient.ProductType.INAPP).build());
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
				LogUtils.d(TAG, "querySkuDetailsAsync,code=" + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
					//商品查询成功
					collectApi.googlePayUpload(paramsList.get(0), "", "", "1001");
					for (ProductDetails skuDetail : list) {
						ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetail.getOneTimePurchaseOfferDetails();
						//统计
						GooglePayInfo info = new GooglePayInfo();
						info.setUid(paramsList.get(2));
						info.setRechargeOrderNo(paramsList.get(0));
						// The price is sent as text in micro-units, e.g. 0.99 becomes "990000". A
						// product without a one-time offer sends the string "null" for both price
						// and currency.
						info.setPrice(String.valueOf(offerDetails == null ? "null" : offerDetails.getPriceAmountMicros()));
						info.setPriceCurrencyCode(offerDetails == null ? "null" : offerDetails.getPriceCurrencyCode());
						//提交后台统计
						uploadPayInfo(info);
					}
				} else {
					//商品查询失败
					collectApi.googlePayUpload(paramsList.get(0), "", "", "2004");
				}
			}
		});
	}

	/**
	 * 释放资源
	 */
    public void disconnect() {
        // Any exception from endConnection is logged and swallowed. The client reference stays
        // set, so a later startSetup calls startConnection on the same instance.
        try {
            if (billingClient != null) {
                LogUtils.e(TAG, "disconnect: 斷開service連接");
                billingClient.endConnection();
            }
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }
}
