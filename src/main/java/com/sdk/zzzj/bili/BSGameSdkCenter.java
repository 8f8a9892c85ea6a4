/*
 * Exposes static methods that Unity calls to drive the game SDK held in gameSdk: init, login
 * state, logout, registration, payment, order history, event tracking, push tokens and storage
 * permissions. init must run first, because it creates the single sharedInstance, opens the
 * preferences store, builds the toast Handler and initializes gameSdk on the main thread, either
 * directly or by posting there. Most SDK calls pass an anonymous listener whose success, failure
 * and error branches turn the SDK's Bundle or error into a name, a code and usually a JSON string
 * for BSGameSdkCallBack.callback. The static islogin flag is set by login and checkLogin and gates
 * logout, while login, logout and register each clear the stored user data.
 */
package com.sdk.zzzj.bili;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.zzgp.MainActivity;
import com.valrelia.android.ValreLia;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.HistoryOrderCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.utils.LogUtils;
import com.unity3d.player.UnityPlayer;
import com.zzzj.shanyicrash.ScreenMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between Unity and ValreLia. Every public entry point is static, and results go
 * back to Unity through BSGameSdkCallBack.callback(name, code, payload), where 10010 means
 * success. Most methods return silently until init has created both sharedInstance and gameSdk.
 */
@SuppressLint("LongLogTag")
public class BSGameSdkCenter {
    public AlertCustomDialog mDialog;

	/**
	 * Message code that mHandler turns into a toast; both showToast and makeToast set it.
	 */
	public static final int OK = 1;
    /**
     * Credentials copied from init's arguments; the posted branch of init reads them back from
     * here when it runs on the main thread.
     */
    private String merchant_id;
    private String app_id;
    private String app_key;
    private String server_id;

    private static final String LOG_TAG = "zzzj";
    /**
     * Replaced with a new instance on every init call; it stays null until the first init, and the
     * guarded methods check it together with gameSdk.
     */
    private static BSGameSdkCenter sharedInstance = null;
    /**
     * Set by init from either getInstance or the return of initialize; it stays null when that
     * result is null, which makes the guarded methods return early.
     */
    private static ValreLia gameSdk = null;
    /**
     * Created by initHandler on the main thread and handed to the SDK's initialize, so queued
     * toast messages are handled on the UI thread.
     */
    private Handler mHandler;
    /**
     * Cleared and refilled by login, cleared by logout and register, and read by testPay.
     */
    private SharedPreferences preferences;
    /**
     * Copied from init; when false, showToast drops its message.
     */
    private boolean debug = true;

    /**
     * A Boolean object, so it starts as null; logout uses Boolean.TRUE.equals, which treats null
     * the same as false.
     */
    public static Boolean islogin;

    static String height;

    /**
     * A Handler built without a Looper argument binds to the calling thread's Looper, so this must
     * run on a thread that has one; init calls it only on the main thread. A message with what ==
     * OK must carry a String in obj, which is shown as a short toast over the current Unity
     * activity; every other code is ignored.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case OK:
                        String result = (String) msg.obj;
                        Toast.makeText(UnityPlayer.currentActivity, result, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Runs in this order: it reports the screen match, creates sharedInstance and stores the
     * credentials, builds the listeners, initializes the SDK on the main thread and reports Init
     * with 10010 or 10012, and then asks for the push token.
     */
    public static void init(final boolean debug, final String merchant_id, final String app_id, final String server_id, final String app_key) {
        Log.i("Calravik", "init func");
        // Sent before anything else, so Unity gets the match callback even when SDK initialization
        // later fails.
        BSGameSdkCallBack.callback("match", BSGameSdkCallBack.StatusCode_Success, ScreenMatch.Match(UnityPlayer.currentActivity));
        sharedInstance = new BSGameSdkCenter();
        // This file holds the last logged-in username, uid and nickname.
        sharedInstance.preferences = UnityPlayer.currentActivity.getSharedPreferences("demouser", Context.MODE_PRIVATE);
        sharedInstance.merchant_id = merchant_id;
        sharedInstance.app_id = app_id;
        sharedInstance.server_id = server_id;
        sharedInstance.app_key = app_key;
        sharedInstance.debug = debug;

        // The account-invalid event is reported with the success code, so Unity has to tell it
        // apart by the name AccountInvalid and not by the code.
        AccountCallBackListener accountCallBackListener = new AccountCallBackListener() {
            @Override
            public void onAccountInvalid() {
                BSGameSdkCallBack.callback("AccountInvalid", BSGameSdkCallBack.StatusCode_Success, "account is invalid");
            }
        };

        //退出监听，可以不设置
        ExitCallbackListener exitCallbackListener = new ExitCallbackListener() {
            @Override
            public void onExit() {
                // Finishes the Unity activity first and then ends the JVM with status 0.
                UnityPlayer.currentActivity.finish();
                System.exit(0);
            }
        };

        // myLooper is null on a thread without a Looper, so the null test must come before equals;
        // only the main looper takes the direct path.
        if(Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            sharedInstance.initHandler();
            // In this branch the return value of initialize is not used, and the instance is then
            // read back through getInstance.
            ValreLia.initialize(debug, UnityPlayer.currentActivity, merchant_id, app_id, server_id, app_key, sharedInstance.mHandler);
            gameSdk = ValreLia.getInstance();

            if (gameSdk != null) {
                gameSdk.setAccountListener(accountCallBackListener);
                BSGameSdkCallBack.callback("Init", BSGameSdkCallBack.StatusCode_Success, "init gamesdk success");
            } else {
                BSGameSdkCallBack.callback("Init", 10012, "init gamesdk failed");
            }
        } else {
            // Any other thread posts the work to the main looper, so Init is reported later and
            // init returns before gameSdk is set; guarded calls made in that gap return without
            // doing anything.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // UI related works here, which must be executed in main thread

                    sharedInstance.initHandler();

                    // This branch takes the instance from the return of initialize and reads the
                    // credentials back from sharedInstance, while debug comes from the captured
                    // parameter.
                    gameSdk = ValreLia.initialize(debug, UnityPlayer.currentActivity, sharedInstance.merchant_id,
                            sharedInstance.app_id, sharedInstance.server_id, sharedInstance.app_key, sharedInstance.mHandler);

                    if (gameSdk != null) {
                        gameSdk.setAccountListener(accountCallBackListener);
                        BSGameSdkCallBack.callback("Init", BSGameSdkCallBack.StatusCode_Success, "init gamesdk success");
                    } else {
                        BSGameSdkCallBack.callback("Init", 10012, "init gamesdk failed");
                    }
                }
            });
        }

        // Runs right after initialization is done or posted; it does not depend on gameSdk, so on
        // the posted branch it may start before the SDK exists.
        getPushNotificationsToken();
    }

    /**
     * Does nothing when MainActivity.firebaseApp is null. Otherwise it fetches the Firebase
     * Messaging token asynchronously: a failed task only logs a warning and Unity gets nothing,
     * while a successful one passes the token to setPushToken.
     */
    public static void getPushNotificationsToken() {
        Log.d(LOG_TAG, "getPushNotificationsToken");
        if (MainActivity.firebaseApp == null) {
            return;
        }

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(LOG_TAG, "getInstanceId failed", task.getException());
                    return;
                }

                String token = task.getResult();
                Log.d(LOG_TAG, "onComplete:  get token =" + token);
                setPushToken(token);
            }
        });
    }

    /**
     * Wraps the token as a JSON object under the key Token and sends it as firebaseToken with the
     * success code. Because JSONObject.put with a null value removes the key, a null token reaches
     * Unity as {}.
     */
    public static void setPushToken(String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("Token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BSGameSdkCallBack.callback("firebaseToken", BSGameSdkCallBack.StatusCode_Success, json.toString());
    }

    /**
     * Builds a confirmation dialog over the Unity activity. The negative button has an empty
     * handler, and the positive one finishes the activity and then kills this process.
     */
    public static void exit() {
        LogUtils.d("BSGameSdkCenter: exit");
        if (sharedInstance == null || gameSdk == null) {
            return;
        }
        AlertCustomDialog.Builder builder = new AlertCustomDialog.Builder(UnityPlayer.currentActivity);
        builder.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnityPlayer.currentActivity.finish();
                Process.killProcess(Process.myPid());
            }
        });
        AlertCustomDialog dialog = builder.create();
        // The window is sized to wrap its content in both directions and centered, so the dialog
        // takes the size of its own layout.
        Window window = dialog.getWindow();
        if (dialog != null && window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }
        dialog.show();
    }

    /**
     * On success it sets islogin, builds JSON from the Bundle, stores username, uid and nickname,
     * and reports Login with 10010. Failure reports under a different name, nologin with code
     * 10032, while error reports Login with the SDK's own code and message, so Unity must listen
     * for both names.
     */
    public static void login() {
        LogUtils.d("BSGameSdkCenter: login");
		if (sharedInstance == null || gameSdk == null) {
            return;
        }
        gameSdk.login(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                islogin = true;
                Log.d("tag","onSuccess" + " + loginCallBackInfo = " + bundle.keySet());
                String uid = bundle.getString("uid");
                String username = bundle.getString("username");
                String access_token = bundle.getString("access_token");
                String expire_times = bundle.getString("expire_times");
                String refresh_token = bundle.getString("refresh_token");
                String nickname = bundle.getString("nickname");

                // nickname is the only field given a default, so a missing nickname becomes an
                // empty string in both the JSON and preferences. Any other missing field is null,
                // and put drops its key from the JSON.
                if (nickname==null)
                    nickname = "";

                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uid);
                    json.put("username", username);
                    json.put("access_token", access_token);
                    json.put("expire_times", expire_times);
                    json.put("refresh_token", refresh_token);

                    json.put("nickname", nickname);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Clearing first removes entries left by an earlier account. Each commit writes
                // synchronously in order, so the file ends up holding only username, uid and
                // nickname; a null value given to putString removes that key instead.
                sharedInstance.preferences.edit().clear().commit();
                sharedInstance.preferences.edit().putString("username", username).commit();
                sharedInstance.preferences.edit().putString("uid", uid).commit();
                sharedInstance.preferences.edit().putString("nickname", nickname).commit();
                BSGameSdkCallBack.callback("Login", BSGameSdkCallBack.StatusCode_Success, json.toString());
            }

            @Override
            public void onFailed(ValreLiaError error) {
                islogin = false;
                BSGameSdkCallBack.callback("nologin", 10032, "abc");
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                islogin = false;
                BSGameSdkCallBack.callback("Login",  error.getErrorCode(), error.getErrorMessage());
                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
            }
        });
    }

    /**
     * Only updates islogin from the Bundle's logined boolean, which defaults to false when absent,
     * and sends nothing to Unity. The result shows only through later gated calls such as logout,
     * and both failure paths set the flag to false.
     */
    public static void checkLogin() {
		if (sharedInstance == null || gameSdk == null) {
            return;
        }
        gameSdk.isLogin(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                islogin = bundle.getBoolean("logined", false);
                LogUtils.d("onSuccess");
            }

            @Override
            public void onFailed(ValreLiaError error) {
                islogin = false;
            }

            @Override
            public void onError(ValreLiaError error) {
                islogin = false;
            }
        });
    }

    public static void logout() {
		// The login flag is checked before the init guard, so when islogin is null or false the
		// toast is shown even if init never ran. A successful logout clears preferences but does
		// not reset islogin; the flag stays true until login or checkLogin change it.
		if (Boolean.TRUE.equals(islogin)){
			if (sharedInstance == null || gameSdk == null) {
	            return;
	        }
	        Log.e("jdoe 2", "");
	        gameSdk.logout(new CallbackListener() {
	            @Override
	            public void onSuccess(Bundle bundle) {
	                LogUtils.d("onSuccess");
	                String message = bundle.getString("tips");
	                // Stored user data is dropped before Unity is told, so testPay sees an empty
	                // username afterwards.
	                sharedInstance.preferences.edit().clear().commit();
	                BSGameSdkCallBack.callback("Logout", BSGameSdkCallBack.StatusCode_Success, message);
	            }

	            @Override
	            public void onFailed(ValreLiaError error) {
	                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
	                BSGameSdkCallBack.callback("Logout",  error.getErrorCode(), error.getErrorMessage());
	            }

	            @Override
	            public void onError(ValreLiaError error) {
	                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
	                BSGameSdkCallBack.callback("Logout",  error.getErrorCode(), error.getErrorMessage());
	            }
	        });
		} else {
			// Shown directly rather than through mHandler, so the debug flag does not suppress it.
			Toast.makeText(UnityPlayer.currentActivity, "您尚未登录游戏偶，请登录后再次尝试！", Toast.LENGTH_SHORT).show();
		}
    }

    /**
     * On success it packs uid, username, both tokens, the expiry, the last login time and both
     * avatar fields into JSON under GetUserInfo, and last_login_time is renamed to lastLoginTime.
     * Unlike login it writes nothing to preferences. Failure and error both forward the SDK's code
     * and message as they are.
     */
    public static void getUserInfo() {
		if (sharedInstance == null || gameSdk == null) {
            return;
        }
        gameSdk.getUserInfo(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                String uid = bundle.getString("uid");
                String username = bundle.getString("username");
                String access_token = bundle.getString("access_token");
                String expire_times = bundle.getString("expire_times");
                String refresh_token = bundle.getString("refresh_token");
                String lastLoginTime = bundle.getString("last_login_time");
                String avatar = bundle.getString("avatar");
                String s_avatar = bundle.getString("s_avatar");
                LogUtils.d("onSuccess\n" + "uid: " + uid + " username: " + username + " expire_times: " + expire_times + " lastLoginTime: " + lastLoginTime);
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uid);
                    json.put("username", username);
                    json.put("access_token", access_token);
                    json.put("expire_times", expire_times);
                    json.put("refresh_token", refresh_token);
                    json.put("lastLoginTime", lastLoginTime);
                    json.put("avatar", avatar);
                    json.put("s_avatar", s_avatar);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BSGameSdkCallBack.callback("GetUserInfo", BSGameSdkCallBack.StatusCode_Success, json.toString());
            }

            @Override
            public void onFailed(ValreLiaError error) {
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                BSGameSdkCallBack.callback("GetUserInfo", error.getErrorCode(), error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                BSGameSdkCallBack.callback("GetUserInfo",  error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * On success it clears the stored user data and forwards the Bundle's result string as a plain
     * payload rather than JSON; failure and error forward the SDK's code and message.
     */
    public static void register() {
        if (sharedInstance == null || gameSdk == null) {
            return;
        }
        gameSdk.register(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                LogUtils.d("onSuccess");
				sharedInstance.preferences.edit().clear().commit();
                BSGameSdkCallBack.callback("Register", BSGameSdkCallBack.StatusCode_Success, bundle.getString("result"));
            }

            @Override
            public void onFailed(ValreLiaError error) {
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                BSGameSdkCallBack.callback("Register",  error.getErrorCode(), error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                BSGameSdkCallBack.callback("Register",  error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * The first two arguments given to the SDK are fixed literals, and only the caller's zone id
     * and name vary.
     */
    public static void notifyZone(final String zone_id, final String zon_name) {
		if (sharedInstance == null || gameSdk == null) {
            return;
        }
        //开发者需要根据自身游戏的情况传入相应的分区id与分区名称
        gameSdk.notifyZone("2832", "Komoe区", zone_id, zon_name);
    }

    /**
     * Passes the role id and name straight to the SDK, with no callback to Unity.
     */
    public static void createRole(final String gamerole_id, final String gamerole_name) {
		if (sharedInstance == null || gameSdk == null) {
            return;
        }
        gameSdk.createRole(gamerole_id, gamerole_name);
    }


    /**
     * Every argument is logged before the init guard, so logging happens even when the payment is
     * skipped.
     */
    public static void pay(String uid, final String username, String role, String server_id, int total_fee, final int game_money, final String out_trade_no,
                           final String subject, String body, final String extension_info, final String notify_url, final String order_sign, final String product_id) {

        Log.e("uid=" , ""+uid);
        Log.e("username=" , username);
        Log.e("role=" , role);
        Log.e("serverId=" , server_id);
        Log.e("total_fee=" , ""+total_fee);
        Log.e("game_money=" , ""+game_money);
        Log.e("out_trade_no=" , out_trade_no);
        Log.e("subject=" , subject);
        Log.e("body=" , body);
        Log.e("extension_info=" , extension_info);
        Log.e("notify_url=" , notify_url);
        Log.e("order_sign=" , order_sign);
        Log.e("product_id=" , product_id);

        if (sharedInstance == null || gameSdk == null) {
            return;
        }

        // The SDK's argument order differs from this method's: out_trade_no and product_id come
        // first, the fixed 1 sits before total_fee, an empty string fills the slot after username,
        // and uid is passed as text. game_money is not sent to the SDK; on success it becomes the
        // price for trackEvent_Pay.
        gameSdk.pay(out_trade_no, product_id, subject, body, 1, total_fee, role, username, "", server_id,
                String.valueOf(uid), extension_info, order_sign, new OrderCallbackListener() {

                    @Override
                    public void onSuccess(String out_trade_no, String bsTradeNo) {
                        LogUtils.d("onSuccess");
                        JSONObject json = new JSONObject();
                        try {
                            json.put("bs_trade_no", bsTradeNo);
                            json.put("out_trade_no", out_trade_no);
							// Unity hears about the payment first, and the purchase event is
							// tracked afterwards.
							BSGameSdkCallBack.callback("Pay", BSGameSdkCallBack.StatusCode_Success, json.toString());
                            trackEvent_Pay(game_money, out_trade_no);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        LogUtils.d("pay success " + out_trade_no + bsTradeNo);
                    }

                    @Override
                    public void onFailed(String out_trade_no, ValreLiaError error) {
						// Failure sends the fixed code 200 while onError sends the SDK's own code;
						// in both cases Unity gets JSON with message and out_trade_no rather than
						// a bare message.
						JSONObject json = new JSONObject();
                        try {
                            json.put("message", error.getErrorMessage());
                            json.put("out_trade_no", out_trade_no);
							BSGameSdkCallBack.callback("Pay", 200, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
						LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
					}

                    @Override
                    public void onError(String out_trade_no, ValreLiaError error) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("message", error.getErrorMessage());
                            json.put("out_trade_no", out_trade_no);
							BSGameSdkCallBack.callback("Pay",  error.getErrorCode(), json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
					}
                });
    }

    /**
     * Reads sharedInstance with no null check, so init must have run. When no username is stored
     * it queues a toast through makeToast and returns; otherwise it reads username, uid and
     * nickname, using defaults when a key is missing.
     */
    public static void testPay(){
		if ("".equals(sharedInstance.preferences.getString("username", ""))) {
            sharedInstance.makeToast("您还未登录！");
            return;
        }
        String userid = sharedInstance.preferences.getString("username", "test");
        String uid = sharedInstance.preferences.getString("uid", "88");
        String username = sharedInstance.preferences.getString("nickname", "默认昵称");
    }

    /**
     * Sends the named event with an empty parameter map. There is no init guard here, so gameSdk
     * must already be set.
     */
    public static void trackEvent(String eventName) {
        Map<String, Object> eventMap = new HashMap<String, Object>();
        Log.i("trackEvent", eventName);
        gameSdk.trackEvent(UnityPlayer.currentActivity, eventName, eventMap);
    }

    /**
     * Sends af_level_achieved with the level, name and uid as string values.
     */
    public static void trackEvent_LevelUp(String af_level, String name, String uid) {
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("af_level", af_level);
        eventMap.put("name", name);
        eventMap.put("uid", uid);
        Log.i("trackEvent", "trackEvent_LevelUp");
        gameSdk.trackEvent(UnityPlayer.currentActivity, "af_level_achieved", eventMap);
    }

    /**
     * Sends af_purchase with the integer price, the currency fixed to CNY and the order id. For
     * example, pay with game_money 60 and order A1 logs trackEvent_Pay_60_A1.
     */
    public static void trackEvent_Pay(int af_price, String af_order_id) {
        Map<String, Object> eventMap = new HashMap<String, Object>();
        eventMap.put("af_price", af_price);
        eventMap.put("af_currency", "CNY");
        eventMap.put("af_order_id", af_order_id);
        Log.i("trackEvent", "trackEvent_Pay_" + af_price + "_" + af_order_id);
        gameSdk.trackEvent(UnityPlayer.currentActivity, "af_purchase", eventMap);
    }

    /**
     * Forwards a map built by the caller, with no changes, under the given event name.
     */
    public static void trackEvent(String eventName, Map<String, Object> eventValue) {
        Log.i("COM.CALRAVIK.ZZGP", "trackEvent" + eventName);
        gameSdk.trackEvent(UnityPlayer.currentActivity, eventName, eventValue);
    }

    /**
     * Drops the message when debug is false. Otherwise it queues the message on mHandler, which
     * shows it on the main thread, so it can be called from any thread once init has run.
     */
    public static void showToast(String info) {
		if (!sharedInstance.debug) {
            return;
        }
        Message msg = new Message();
        msg.what = OK;
        msg.obj = info;
        sharedInstance.mHandler.sendMessage(msg);
    }

    /**
     * Works like showToast but ignores debug, so testPay's notice appears even when debug is
     * false.
     */
    private void makeToast(String info) {
        Message msg = new Message();
        msg.what = OK;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }
    /**
     * Forwards the time range and paging values to the SDK with no init guard. On success orders
     * is passed on as the string the Bundle holds, not as a parsed array; to fetch the next page,
     * send the returned nextPageToken back as page_token. Only success and failure are handled.
     */
    public static void queryHistoryOrders(long begain_time, long end_time, int page_size, String page_token) {
        gameSdk.queryHistoryOrders(begain_time, end_time, page_size, page_token, new HistoryOrderCallbackListener() {
            @Override
            public void onSuccess(Bundle info) {
                JSONObject json = new JSONObject();
                try {
                    json.put("nextPageToken", info.getString("nextPageToken"));
                    json.put("orders", info.getString("orders"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BSGameSdkCallBack.callback("QueryHistoryOrders", BSGameSdkCallBack.StatusCode_Success, json.toString());
            }

            @Override
            public void onFailed(ValreLiaError error) {
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                BSGameSdkCallBack.callback("QueryHistoryOrders", error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * The tea methods here, like isRealNameAuth and requestPremission below, have empty bodies, so
     * calls from Unity return with no effect.
     */
    public static void teaInit() { }
    public static void teaRegister() { }
    public static void teaPay(int revenue) { }
    /**
     * Puts the role name into JSON under gamerole_id; no SDK call or Unity callback follows.
     */
    public static void teacreateRole(String role_name) {
        JSONObject json = new JSONObject();
        try {
            json.put("gamerole_id", role_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void teaUpdateLevel(int level) { }
    public static void teaUserUniqueId(String userName) { }
    public static void teaonResume() { }
    public static void teaonPause() { }


    public static void isRealNameAuth() { }

    /**
     * Runtime permissions exist only from API level M, so on older devices Unity gets hasPermison
     * with success and the request code echoed back. From M on, code 1 checks both
     * external-storage permissions: both granted gives 10010, either one missing gives 200. Any
     * other code sends nothing.
     */
    public static void hasPermision(int code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //不做动态获取，默认动态权限都已打开
            JSONObject json = new JSONObject();
            try {
                json.put("reqCode", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BSGameSdkCallBack.callback("hasPermison", BSGameSdkCallBack.StatusCode_Success, json.toString());
            return;
        }
        //1储存权限
        if (code == 1) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //有权限
                JSONObject json = new JSONObject();
                try {
                    json.put("reqCode", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BSGameSdkCallBack.callback("hasPermison", BSGameSdkCallBack.StatusCode_Success, json.toString());
            } else {
                //无权限
                JSONObject json = new JSONObject();
                try {
                    json.put("reqCode", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BSGameSdkCallBack.callback("hasPermison", 200, json.toString());
            }
        }
    }

    /**
     * Below API level M it reports reqPermision as a success and then still goes on to the checks
     * below. For code 1 it asks only for the storage permissions not yet granted, with request
     * code code + MainActivity.RequestBaseCode, so the answer arrives in the activity's permission
     * callback under that offset; nothing here reports the result to Unity.
     */
    public static void reqPermision(int code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //不做动态获取，默认动态权限都已打开
            JSONObject json = new JSONObject();
            try {
                json.put("reqCode", code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BSGameSdkCallBack.callback("reqPermision", BSGameSdkCallBack.StatusCode_Success, json.toString());
        }
        List<String> perList = new ArrayList<>();
        if (code == 1) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // When both permissions are already granted no system dialog is shown and no callback
            // is made.
            if (perList.size() > 0) {
                //表示有未授权的权限，去申请
                String[] perArr = perList.toArray(new String[perList.size()]);
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, perArr, code + MainActivity.RequestBaseCode);
            }
        }
    }

    /**
     * Opens the system details page for this app's package, where the user can change permissions;
     * code comes back as the requestCode in the activity's onActivityResult.
     */
    public static void turnToSetting(int code) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
        intent.setData(uri);
        UnityPlayer.currentActivity.startActivityForResult(intent, code);
    }
	
    public static void requestPremission() { }

    /**
     * Guarded pass-through to the SDK's customer service page, with no callback to Unity.
     */
    public static void loadCustomerServicePage() {
        if (sharedInstance == null || gameSdk == null) {
            return;
        }
        gameSdk.loadCustomerServicePage();
    }

    /**
     * Success sends DestroyUser with the text Success. Both failure paths send code 200 with the
     * error code and message joined with no separator; for example, code 5 and message x give 5x.
     */
    public static void destroyUser() {
		if (sharedInstance == null || gameSdk == null) {
            return;
        }
        gameSdk.destroyUser(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                LogUtils.d("onSuccess");
                BSGameSdkCallBack.callback("DestroyUser", BSGameSdkCallBack.StatusCode_Success, "Success");
            }

            @Override
            public void onFailed(ValreLiaError error) {
                LogUtils.d("onFailed\n" + "ErrorCode : " + error.getErrorCode() + "\n" + "ErrorMessage : " + error.getErrorMessage());
                BSGameSdkCallBack.callback("DestroyUser", 200, error.getErrorCode() + error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                LogUtils.d("onError\n" + "ErrorCode : " + error.getErrorCode() + "\n" +"ErrorMessage : " + error.getErrorMessage());
                BSGameSdkCallBack.callback("DestroyUser", 200,error.getErrorCode() + error.getErrorMessage());
            }
        });
    }

    /**
     * Scans the running processes for one whose name equals the package name. Only
     * IMPORTANCE_BACKGROUND counts as background and any other importance counts as foreground,
     * and it returns false when no matching process is listed.
     */
    public static boolean IsBackground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses())
        {
            if (appProcess.processName.equals(context.getPackageName()))
            {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                {
                    Log.d(LOG_TAG, "IsBackground: 后台 " + appProcess.processName);
                    return true;
                }else{
                    Log.d(LOG_TAG, "IsBackground: 前台 " + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }
}
