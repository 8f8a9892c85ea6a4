/*
 * Wraps the SDK for the game. initialize stores the ids in CoreModel, makes the single instance
 * and starts the config fetches. Account calls go through request, which runs a ValreLiaHelper
 * method that returns a JSON string on the shared executor; deliver then turns that string into a
 * listener call on the main thread. Server-only calls (zone, role, orders, history) subclass
 * ServerCall, which fetches the current token through accessToken, runs on the same executor and
 * routes exceptions to failed. pay chains a ServerCall with GooglePay, moving to the main thread
 * before billing starts and again before it answers.
 */
package com.valrelia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.dynamic.IValreLia;
import com.valrelia.android.helper.UserDAO;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.model.CoreModel;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.pay.impl.GooglePay;
import com.valrelia.android.pay.interfaces.IOrderPayCallBack;
import com.valrelia.android.task.ThreadManager;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * The SDK's entry point. Screen flows run through ValreLiaHelper on the HTTP executor (they block
 * until their screen answers); every listener is called on the main thread.
 */
public class ValreLia implements IValreLia {

	private static final String TAG = "ValreLia";

	/**
	 * Replaced by every initialize call and set to null by a failed one, so getInstance returns
	 * whatever the last initialize left.
	 */
	private static ValreLia sInstance;

	private final Activity mActivity;
	/**
	 * Bound to the main looper, so every posted task runs on the UI thread whichever thread posts
	 * it.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final ValreLiaHelper mHelper;
	/** One for the SDK, so its billing connection is made once and reused by later orders. */
	private final GooglePay mGooglePay;
	/**
	 * Null until setAccountListener is called; it is read when the posted task runs, not when
	 * onAccountInvalid is called.
	 */
	private AccountCallBackListener mAccountListener;

	private ValreLia(Activity activity) {
		mActivity = activity;
		mHelper = new ValreLiaHelper(activity);
		mGooglePay = new GooglePay(activity);
	}

	/**
	 * Keeps the ids and the app key, then fetches config, switches and pay config. Answers null when
	 * an id or the key is empty.
	 */
	public static ValreLia initialize(boolean debug, Activity activity, String merchantId, String appId,
									  String serverId, String appKey, Handler handler) {
		// If any one of the four is null or "", the method stops here, before CoreModel or UserDAO
		// are touched.
		if (TextUtils.isEmpty(merchantId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(serverId)
				|| TextUtils.isEmpty(appKey)) {
			LogUtils.d(TAG, "initialize: an id or the app key is empty");
			sInstance = null;
			return null;
		}
		// These are static fields, so they outlive the instance, and they are set before the
		// fetches below start.
		CoreModel.merchantId = merchantId;
		CoreModel.appId = appId;
		CoreModel.serverId = serverId;
		CoreModel.appKey = appKey;
		UserDAO.getInstance().init(activity);
		sInstance = new ValreLia(activity);
		sInstance.mHelper.doGetConfig();
		sInstance.mHelper.doGetSwitchInfo();
		sInstance.mHelper.doGetPayConfig();
		return sInstance;
	}

	public static ValreLia getInstance() {
		return sInstance;
	}

	@Override
	public void setAccountListener(AccountCallBackListener accountCallBackListener) {
		mAccountListener = accountCallBackListener;
	}

	/** The server no longer accepts the logged-in account: tells the account listener. */
	public void onAccountInvalid() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAccountListener != null)
					mAccountListener.onAccountInvalid();
			}
		});
	}

	@Override
	public void register(CallbackListener callbackListener) {
		// A method reference used as a Supplier: the helper call itself runs later on the
		// executor, not here.
		request(mHelper::doReg, callbackListener);
	}

	@Override
	public void login(CallbackListener callbackListener) {
		request(mHelper::doLogin, callbackListener);
	}

	@Override
	public void isLogin(CallbackListener callbackListener) {
		request(mHelper::doCheck, callbackListener);
	}

	/** Also stops the check of an offline login, which belongs to the account logged out. */
	@Override
	public void logout(CallbackListener callbackListener) {
		ThreadManager.threadDismiss();
		request(mHelper::doLogout, callbackListener);
	}

	@Override
	public void getUserInfo(CallbackListener callbackListener) {
		request(mHelper::geyUserInfo, callbackListener);
	}

	@Override
	public void destroyUser(CallbackListener callbackListener) {
		request(mHelper::destroyUser, callbackListener);
	}

	@Override
	public void exit(final ExitCallbackListener exitCallbackListener) {
		// Only a success reaches the game, as onExit; on a failed or unreadable result the
		// listener hears nothing and the result is only logged.
		request(mHelper::doGameout, new CallbackListener() {
			@Override
			public void onSuccess(Bundle bundle) {
				exitCallbackListener.onExit();
			}

			@Override
			public void onFailed(ValreLiaError error) {
				LogUtils.d(TAG, "exit: " + error);
			}

			@Override
			public void onError(ValreLiaError error) {
				LogUtils.d(TAG, "exit: " + error);
			}
		});
	}

	/** Runs one helper call off the main thread and hands its JSON to the listener on the main thread. */
	private void request(final Supplier<String> call, final CallbackListener listener) {
		ValreLiaLoader.httpExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				// Blocks this pool thread until the helper returns. The cached pool adds threads
				// as needed, so one waiting screen does not hold up other requests.
				final String json = call.get();
				LogUtils.d(TAG, "-> " + json);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(json, listener);
					}
				});
			}
		});
	}

	/**
	 * result 1 gives onSuccess with every key as a string ("logined" as a boolean), result -1
	 * onFailed with error_code and error_msg, anything else onError.
	 */
	static void deliver(String json, CallbackListener listener) {
		JSONObject object;
		try {
			object = new JSONObject(json);
		} catch (Exception e) {
			// Text that is not a JSON object still reaches the listener, as onError with code -1
			// and the raw text as the message.
			listener.onError(new ValreLiaError(-1, json));
			return;
		}
		// A missing or non-numeric result reads as 0 and lands in onError with the whole text; for
		// example, {"ok":true} gives onError(0, json).
		int result = object.optInt("result");
		if (result == 1) {
			Bundle bundle = new Bundle();
			Iterator<String> keys = object.keys();
			// The result key itself is copied as well, as the string "1". For example,
			// {"result":1,"uid":"42","logined":"true"} gives uid "42" and logined true. Only
			// "true", in any case, parses as true, and nested values become their JSON text.
			while (keys.hasNext()) {
				String key = keys.next();
				if ("logined".equals(key))
					bundle.putBoolean(key, Boolean.parseBoolean(object.optString(key)));
				else
					bundle.putString(key, object.optString(key));
			}
			listener.onSuccess(bundle);
		} else if (result == -1) {
			// A missing error_code reads as 0, and a missing error_msg as an empty string.
			listener.onFailed(new ValreLiaError(object.optInt("error_code"), object.optString("error_msg")));
		} else {
			listener.onError(new ValreLiaError(result, json));
		}
	}

	/** The token of the logged-in player, the guest first as in getUserInfo; null when nobody is logged in. */
	private String accessToken() {
		TouristUserParceable tourist = UserDAO.getInstance().getTouristUserParceable();
		// The guest is checked first: while a guest session counts as logged in, its token wins
		// even if an account is stored too.
		if (ValreLiaLoader.utils.checkIsTouristLogined(tourist))
			return tourist.access_token;
		if (ValreLiaLoader.utils.checkIsLogined(mActivity))
			return UserDAO.getInstance().getUser().access_token;
		return null;
	}

	/** A server request of its own, off the main thread; failures are logged. */
	private abstract class ServerCall implements Runnable {
		/**
		 * token is null when nobody is logged in; each subclass passes it on as it is.
		 */
		abstract void call(String token) throws Exception;

		@Override
		public void run() {
			try {
				call(accessToken());
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
				// The code is the exception's mCode when it carries one, otherwise 1; for example,
				// an IOException becomes failed(1, its message).
				failed(e instanceof ValreLiaExceptionCode ? ((ValreLiaExceptionCode) e).mCode : 1,
						e.getMessage());
			}
		}

		/**
		 * Does nothing by default, so calls that don't override it (notifyZone, createRole) only
		 * log their failures.
		 */
		void failed(int code, String message) {
		}

		void start() {
			ValreLiaLoader.httpExecutorService.execute(this);
		}
	}

	public void notifyZone(final String gid, final String gname, final String rid, final String rname) {
		new ServerCall() {
			@Override
			void call(String token) throws Exception {
				ValreLiaLoader.authApi.callNotifyZone(mActivity, token, gid, gname, rid, rname);
			}
		}.start();
	}

	@Override
	public void createRole(final String roleId, final String roleName) {
		// Set before the request is made and kept even if the server call fails.
		CoreModel.role = roleName;
		new ServerCall() {
			@Override
			void call(String token) throws Exception {
				ValreLiaLoader.authApi.callCreateRole(mActivity, token, roleId, roleName);
			}
		}.start();
	}

	/**
	 * The server makes the order, then Google Play is asked to pay it; the game's order number goes
	 * back with the answer.
	 */
	@Override
	public void pay(final String out_trade_no, final String product_id, final String product_name,
					final String product_desc, final int count, final int price, final String rid,
					final String rname, final String rgender, final String gid, final String uid,
					final String ext1, final String ext2, final OrderCallbackListener listener) {
		new ServerCall() {
			@Override
			void call(String token) throws Exception {
				// Runs on the pool thread. An exception here skips billing and goes to failed, so
				// the listener gets onError.
				final String tradeNo = ValreLiaLoader.authApi.callCreateOrder(mActivity, token, out_trade_no,
						product_id, product_name, product_desc, count, price, rid, rname, rgender, gid, uid,
						ext1, ext2);
				// A fixed positional list: server trade number, product id, uid, price as text,
				// uid again, trade number again. For example, price 600 becomes "600".
				final List<String> params = new ArrayList<>(Arrays.asList(tradeNo, product_id, uid,
						String.valueOf(price), uid, tradeNo));
				// Billing is started from the main thread.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mGooglePay.orderPay(params, new IOrderPayCallBack() {
							@Override
							public void onCallBack(List<String> resultList, final int status, final int code,
												   final String message, int billingResponseCode,
												   String debugMessage, String channel) {
								// Posted again so the game's listener always runs on the main
								// thread, whatever thread the billing callback arrives on.
								mMainHandler.post(new Runnable() {
									@Override
									public void run() {
										// Status 0 means success; any other status gives onFailed
										// with the billing code and message, while server failures
										// before billing give onError.
										if (status == 0)
											listener.onSuccess(out_trade_no, tradeNo);
										else
											listener.onFailed(out_trade_no, new ValreLiaError(code, message));
									}
								});
							}
						});
					}
				});
			}

			@Override
			void failed(final int code, final String message) {
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onError(out_trade_no, new ValreLiaError(code, message));
					}
				});
			}
		}.start();
	}

	public void trackEvent(Activity activity, String eventName, Map<String, Object> eventValue) {
		// Uses the activity passed in, not the one kept at initialize, and a new CollectApi on
		// each call.
		new CollectApi(activity).event(eventName, eventValue);
	}

	/** Opens the customer-service page stored from the switch info. */
	public void loadCustomerServicePage() {
		String url = Utils.getCustomServiceUrl(mActivity);
		if (TextUtils.isEmpty(url)) {
			LogUtils.d(TAG, "no customer service url");
			return;
		}
		// Started from the activity kept at initialize; the url is parsed exactly as it is stored.
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void queryHistoryOrders(final long startTime, final long endTime, final int pageSize,
								   final String pageToken, final HistoryOrderCallbackListener listener) {
		new ServerCall() {
			@Override
			void call(String token) throws Exception {
				JSONObject page = ValreLiaLoader.authApi.callQueryHistoryOrders(mActivity, token, startTime,
						endTime, pageSize, pageToken);
				final Bundle bundle = new Bundle();
				// optString gives "" for a missing key, so each field arrives as a string and
				// never as null.
				bundle.putString("orders", page.optString("orders"));
				bundle.putString("nextPageToken", page.optString("nextPageToken"));
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSuccess(bundle);
					}
				});
			}

			@Override
			void failed(final int code, final String message) {
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFailed(new ValreLiaError(code, message));
					}
				});
			}
		}.start();
	}
}
