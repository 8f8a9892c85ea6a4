/*
 * Static entry points called from Unity that forward to a single ValreLia SDK object and turn its
 * results (Bundles, error objects, trade numbers) into JSON or plain values for
 * ValreLiaCallBack.callback. init must run first: it replaces the shared instance, stores the
 * merchant and app config, opens a SharedPreferences file, and creates both the toast Handler and
 * the SDK on the main looper, posting there if called from another thread. Login and logout keep a
 * small store of username, uid and nickname in that preferences file. showToast posts text to the
 * Handler, which shows a Toast on the current Unity activity while debug is on.
 */
package com.calravik.android;

import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_AccountInvalid;
import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_DestoryUser;
import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_GetUserInfo;
import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_Init;
import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_IsLogin;
import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_Login;
import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_Logout;
import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_Pay;
import static com.calravik.android.ValreLiaCallBack.CALLBACKTYPE_QueryHistoryOrders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.calravik.zzgp.AppContext;
import com.valrelia.android.ValreLia;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between Unity and a single ValreLia instance; every result goes back through
 * ValreLiaCallBack with a callbackType, a code and data.
 */
public class ValreLiaCenter {

	/**
	 * Message.what value used for toast messages; the Handler shows a toast only for this value
	 * and ignores others.
	 */
	public static final int OK = 1;

	/**
	 * Config saved by init so the posted runnable in the background-thread branch can read it from
	 * the instance.
	 */
	private String merchant_id;
	private String app_id;
	private String server_id;
	private String app_key;

	/**
	 * Stays null until ValreLia.initialize runs on the main looper and returns non-null; login
	 * checks for that, the other entry points dereference it directly and so need a successful
	 * Init callback first.
	 */
	private ValreLia gameSdk;

	/**
	 * Built by initHandler on the main thread, handed to ValreLia.initialize, and used by
	 * showToast and makeToast to reach that thread.
	 */
	private Handler mHandler;

	/**
	 * The "demouser" file, cleared and rewritten on login success and cleared on logout success.
	 */
	private SharedPreferences preferences;

	public static String temp = "temp_sdfsdfsdf";

	/**
	 * Each init call replaces this with a fresh instance, discarding the previous SDK reference
	 * and config.
	 */
	private static ValreLiaCenter sharedInstance;

	/**
	 * Overwritten by init; only showToast checks it.
	 */
	private boolean debug = true;

	private void initHandler() {
		// The no-argument Handler binds to the calling thread's looper, so this must run on the
		// main thread; both init branches call it there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == OK) {
					Toast.makeText(UnityPlayer.currentActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Can be called from any thread, but the SDK is only created on the main looper; when called
	 * elsewhere the method returns before the SDK exists and Unity learns the outcome only through
	 * the Init callback.
	 */
	public static void init(boolean isDebug, String merchant_id, String app_id, String server_id, String app_key) {
		sharedInstance = new ValreLiaCenter();
		// Read on the calling thread before any SDK setup, so UnityPlayer.currentActivity must
		// already be set.
		sharedInstance.preferences = UnityPlayer.currentActivity.getSharedPreferences("demouser", Context.MODE_PRIVATE);
		sharedInstance.merchant_id = merchant_id;
		sharedInstance.app_id = app_id;
		sharedInstance.server_id = server_id;
		sharedInstance.app_key = app_key;
		sharedInstance.debug = isDebug;


		// One listener shared by both branches; an invalid account is reported with the success
		// code and a text message as data.
		final AccountCallBackListener accountListenr = new AccountCallBackListener() {
			@Override
			public void onAccountInvalid() {
				ValreLiaCallBack.callback(CALLBACKTYPE_AccountInvalid, ValreLiaCallBack.StatusCode_Success, "account is invalid");
			}
		};
		// Looper.myLooper() returns null on a thread without a looper, so the null test keeps such
		// threads on the posting branch instead of throwing.
		if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
			LogUtils.d("call gamesdk init in main looper");
			sharedInstance.initHandler();
			sharedInstance.gameSdk = ValreLia.initialize(isDebug, UnityPlayer.currentActivity, merchant_id, app_id, server_id, app_key, sharedInstance.mHandler);
			if (sharedInstance.gameSdk != null) {
				sharedInstance.gameSdk.setAccountListener(accountListenr);
				ValreLiaCallBack.callback(CALLBACKTYPE_Init, ValreLiaCallBack.StatusCode_Success,
						"init gamesdk success");
			} else {
				// 10012 is the code Unity receives when ValreLia.initialize returns null; the
				// account listener is then not registered.
				ValreLiaCallBack.callback(CALLBACKTYPE_Init, 10012,
						"init gamesdk failed");
			}
		} else {
			LogUtils.d("call gamesdk init in background looper");
			// 如果是在非主线程调用,在主线程中执行初始化
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					sharedInstance.initHandler();
					// The runnable reads sharedInstance when it runs, so it configures whichever
					// instance is current at that time.
					sharedInstance.gameSdk = ValreLia.initialize(isDebug, UnityPlayer.currentActivity, sharedInstance.merchant_id, sharedInstance.app_id, sharedInstance.server_id, sharedInstance.app_key,
							sharedInstance.mHandler);
					if (sharedInstance.gameSdk != null) {
						sharedInstance.gameSdk.setAccountListener(accountListenr);
						ValreLiaCallBack.callback(CALLBACKTYPE_Init, ValreLiaCallBack.StatusCode_Success, "init gamesdk success");
					} else {
						ValreLiaCallBack.callback(CALLBACKTYPE_Init, 10012, "init gamesdk failed");
					}
				}
			});
		}
	}

	public static void login() {
		LogUtils.d("ValreLiaCenter: login");

		if (sharedInstance == null || sharedInstance.gameSdk == null) {
			// -1 tells Unity that init has not been called, has failed or has not run yet.
			ValreLiaCallBack.callback(CALLBACKTYPE_Login, -1, "ValreLiaCenter is null");
			return;
		}
		sharedInstance.gameSdk.login(new CallbackListener() {

			@Override
			public void onSuccess(Bundle bundle) {

				LogUtils.d("onSuccess");
				// Missing Bundle keys come back null, and JSONObject.put with a null value leaves
				// the key out, so Unity may receive JSON without uid, tokens or username.
				String uid = bundle.getString("uid");
				String username = bundle.getString("username");
				String access_token = bundle.getString("access_token");
				String expire_times = bundle.getString("expire_times");
				String refresh_token = bundle.getString("refresh_token");
				String nickname = bundle.getString("nickname");
				// Defaulted so the nickname key is always present in the Login JSON.
				if (nickname == null) {
					nickname = "";
				}

				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("uid", uid);
					jsonData.put("username", username);
					jsonData.put("access_token", access_token);
					jsonData.put("expire_times", expire_times);
					jsonData.put("refresh_token", refresh_token);
					jsonData.put("nickname", nickname);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Clearing first removes any previous user's keys; each commit writes
				// synchronously on the callback thread, and tokens are not stored here.
				sharedInstance.preferences.edit().clear().commit();
				sharedInstance.preferences.edit().putString("username", username).commit();
				sharedInstance.preferences.edit().putString("uid", uid).commit();
				sharedInstance.preferences.edit().putString("nickname", nickname).commit();

				// The data is already a JSON string, so it is nested as a string value, e.g.
				// {"callbackType":"Login","code":10010,"data":"{\"uid\":\"42\",...}"}, and Unity
				// must parse it twice.
				ValreLiaCallBack.callback(CALLBACKTYPE_Login, ValreLiaCallBack.StatusCode_Success, jsonData.toString());

			}

			@Override
			public void onFailed(ValreLiaError error) {
				// The SDK's own error code is passed through as the code and its message as the
				// data, for failure and error alike.
				ValreLiaCallBack.callback(CALLBACKTYPE_Login, error.getErrorCode(), error.getErrorMessage());
				LogUtils.d("onFailed\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());
			}

			@Override
			public void onError(ValreLiaError error) {
				ValreLiaCallBack.callback(CALLBACKTYPE_Login, error.getErrorCode(), error.getErrorMessage());
				LogUtils.d("onError\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());

			}
		});

	}

	/**
	 * Unlike login there is no null guard; init must have succeeded first.
	 */
	public static void checkLogin() {
		sharedInstance.gameSdk.isLogin(new CallbackListener() {

			@Override
			public void onSuccess(Bundle bundle) {
				LogUtils.d("onSuccess");
				// Data is a Boolean, not a string, so it arrives as a JSON literal, e.g.
				// {"callbackType":"IsLogin","code":10010,"data":false} when the Bundle has no
				// "logined" key.
				ValreLiaCallBack.callback(CALLBACKTYPE_IsLogin, ValreLiaCallBack.StatusCode_Success, bundle.getBoolean("logined", false));
			}

			@Override
			public void onFailed(ValreLiaError error) {
				ValreLiaCallBack.callback(CALLBACKTYPE_IsLogin, error.getErrorCode(), error.getErrorMessage());
				LogUtils.d("onFailed\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());
			}

			@Override
			public void onError(ValreLiaError error) {
				ValreLiaCallBack.callback(CALLBACKTYPE_IsLogin, error.getErrorCode(), error.getErrorMessage());
				LogUtils.d("onError\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());
			}
		});

	}

	public static void logout() {
		sharedInstance.gameSdk.logout(new CallbackListener() {

			@Override
			public void onSuccess(Bundle bundle) {

				LogUtils.d("onSuccess");
				String tips = bundle.getString("tips");
				// Stored user keys are removed only on success; a failed logout leaves them in
				// place.
				sharedInstance.preferences.edit().clear().commit();
				ValreLiaCallBack.callback(CALLBACKTYPE_Logout, ValreLiaCallBack.StatusCode_Success, tips);
			}

			@Override
			public void onFailed(ValreLiaError error) {
				LogUtils.d("onFailed\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());
				ValreLiaCallBack.callback(CALLBACKTYPE_Logout, error.getErrorCode(), error.getErrorMessage());
			}

			@Override
			public void onError(ValreLiaError error) {
				LogUtils.d("onError\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());
				ValreLiaCallBack.callback(CALLBACKTYPE_Logout, error.getErrorCode(), error.getErrorMessage());
			}
		});

	}

	public static void getUserInfo() {
		sharedInstance.gameSdk.getUserInfo(new CallbackListener() {

			@Override
			public void onSuccess(Bundle bundle) {

				String uid = bundle.getString("uid");
				String username = bundle.getString("username");
				String access_token = bundle.getString("access_token");
				String expire_times = bundle.getString("expire_times");
				String refresh_token = bundle.getString("refresh_token");
				String last_login_time = bundle.getString("last_login_time");
				String avatar = bundle.getString("avatar");
				String s_avatar = bundle.getString("s_avatar");
				// Tokens are left out of this log line, though they are sent to Unity below.
				LogUtils.d("onSuccess\nuid: " + uid + " username: " + username
						+ " expire_times: " + expire_times + " lastLoginTime: " + last_login_time);

				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("uid", uid);
					jsonData.put("username", username);
					jsonData.put("access_token", access_token);
					jsonData.put("expire_times", expire_times);
					jsonData.put("refresh_token", refresh_token);
					// The only key renamed between Bundle and JSON: last_login_time becomes
					// lastLoginTime.
					jsonData.put("lastLoginTime", last_login_time);
					jsonData.put("avatar", avatar);
					jsonData.put("s_avatar", s_avatar);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ValreLiaCallBack.callback(CALLBACKTYPE_GetUserInfo, ValreLiaCallBack.StatusCode_Success, jsonData.toString());
			}

			@Override
			public void onFailed(ValreLiaError error) {
				LogUtils.d("onFailed\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());
				ValreLiaCallBack.callback(CALLBACKTYPE_GetUserInfo, error.getErrorCode(), error.getErrorMessage());
			}

			@Override
			public void onError(ValreLiaError error) {
				LogUtils.d("onError\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());
				ValreLiaCallBack.callback(CALLBACKTYPE_GetUserInfo, error.getErrorCode(), error.getErrorMessage());

			}
		});
	}

	/**
	 * Fire-and-forget: this and createRole send nothing back to Unity.
	 */
	public static void notifyZone(String client_gid, String client_gname, String client_rid, String client_rname) {
		sharedInstance.gameSdk.notifyZone(client_gid, client_gname, client_rid, client_rname);
	}

	public static void createRole(String rid, String rname) {
		sharedInstance.gameSdk.createRole(rid, rname);
	}

	/**
	 * All arguments go to the SDK unchanged; every result carries out_trade_no so Unity can match
	 * it to the order it started.
	 */
	public static void pay(String client_out_trade_no, String client_product_id, String client_product_name,
						   String client_product_desc, int client_product_count, int client_product_price,
						   String client_rid, String client_rname, String client_rgender,
						   String client_gid, String client_uid, String client_ext1, String client_ext2) {
		sharedInstance.gameSdk.pay(client_out_trade_no,
				client_product_id, client_product_name, client_product_desc,
				client_product_count, client_product_price, client_rid,
				client_rname, client_rgender, client_gid, client_uid, client_ext1,
				client_ext2, new OrderCallbackListener() {
					@Override
					public void onSuccess(String outTradeNo, String bsTradeNo) {
						LogUtils.d("onSuccess");
						JSONObject jsonData = new JSONObject();
						try {
							jsonData.put("bs_trade_no", bsTradeNo);
							jsonData.put("out_trade_no", outTradeNo);
							// The callback is inside the try, so if building the JSON throws, no
							// Pay result reaches Unity for this order.
							ValreLiaCallBack.callback(CALLBACKTYPE_Pay, ValreLiaCallBack.StatusCode_Success, jsonData.toString());

						} catch (JSONException e) {
							e.printStackTrace();
						}

						LogUtils.d("pay success " + outTradeNo + bsTradeNo);
					}

					@Override
					public void onFailed(String outTradeNo, ValreLiaError error) {
						JSONObject jsonData = new JSONObject();
						try {
							// Failure data is JSON with message and out_trade_no, while the code
							// field holds the SDK's error code; onError below builds the same
							// shape.
							jsonData.put("message", error.getErrorMessage());
							jsonData.put("out_trade_no", outTradeNo);
							ValreLiaCallBack.callback(CALLBACKTYPE_Pay, error.getErrorCode(), jsonData.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						LogUtils.d("onFailed\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());

					}

					@Override
					public void onError(String outTradeNo, ValreLiaError error) {
						JSONObject jsonData = new JSONObject();
						try {
							jsonData.put("message", error.getErrorMessage());
							jsonData.put("out_trade_no", outTradeNo);
							ValreLiaCallBack.callback(CALLBACKTYPE_Pay, error.getErrorCode(), jsonData.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						LogUtils.d("onError\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());

					}
				});
	}

	public static void trackEvent(String eventName, Map<String, Object> dataMap) {
		sharedInstance.gameSdk.trackEvent(UnityPlayer.currentActivity, eventName, dataMap);
	}

	public static void loadCustomerServicePage() {
		sharedInstance.gameSdk.loadCustomerServicePage();
	}

	/**
	 * nextPageToken from one response is passed back here to fetch the following page; this
	 * listener handles only success and failure.
	 */
	public static void queryHistoryOrders(long startTime, long endTime, int pageSize, String nextPageToken) {
		sharedInstance.gameSdk.queryHistoryOrders(startTime, endTime, pageSize, nextPageToken, new HistoryOrderCallbackListener() {
			@Override
			public void onSuccess(Bundle bundle) {
				JSONObject jsonData = new JSONObject();
				try {
					jsonData.put("nextPageToken", bundle.getString("nextPageToken"));
					// Orders come from the Bundle as a string and are nested as a string value, so
					// Unity parses them separately; a null nextPageToken leaves its key out.
					jsonData.put("orders", bundle.getString("orders"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ValreLiaCallBack.callback(CALLBACKTYPE_QueryHistoryOrders, ValreLiaCallBack.StatusCode_Success, jsonData.toString());
			}

			@Override
			public void onFailed(ValreLiaError error) {
				LogUtils.d("onFailed\nErrorCode : " + error.getErrorCode() + "\nErrorMessage : " + error.getErrorMessage());
				ValreLiaCallBack.callback(CALLBACKTYPE_QueryHistoryOrders, error.getErrorCode(), error.getErrorMessage());
			}
		});
	}

	public static void destroyUser() {
		sharedInstance.gameSdk.destroyUser(new CallbackListener() {
			@Override
			public void onFailed(ValreLiaError error) {
				ValreLiaCallBack.callback(CALLBACKTYPE_DestoryUser, error.getErrorCode(), error.getErrorMessage());
			}

			@Override
			public void onError(ValreLiaError error) {
				ValreLiaCallBack.callback(CALLBACKTYPE_DestoryUser, error.getErrorCode(), error.getErrorMessage());
			}

			@Override
			public void onSuccess(Bundle bundle) {
				// Success carries an empty string as data.
				ValreLiaCallBack.callback(CALLBACKTYPE_DestoryUser, ValreLiaCallBack.StatusCode_Success, "");
			}
		});
	}

	/**
	 * Delegates to AppContext.instance; no callback to Unity.
	 */
	public static void restartApp() {
		AppContext.instance.restartApp();
	}

	/**
	 * Requires init to have run, since it reads debug and mHandler from the instance; routing
	 * through the Handler lets callers on any thread show the toast on the main thread.
	 */
	public static void showToast(String text) {
		if (!sharedInstance.debug) {
			return;
		}

		Message msg = new Message();
		msg.what = OK;
		msg.obj = text;
		sharedInstance.mHandler.sendMessage(msg);
	}

	/**
	 * Same path as showToast but without the debug check.
	 */
	private void makeToast(String text) {
		Message msg = new Message();
		msg.what = OK;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}

}
