/*
 * Connects a game's calls to the SDK's account screens and cached login state, and answers with
 * JSON or plain strings. Register, login, game exit and account destroy (once someone is logged
 * in) each start a screen. Each then blocks the calling thread on a per-pid monitor until the
 * static resultMap holds an entry under the caller's pid. Logout, login check and user info answer
 * at once from local state, and the config and switch fetches run in the background without
 * returning anything. The intent helpers move between screens, passing app keys from CoreModel and
 * the caller's pid in extras, while a per-instance busy flag turns away a second guarded call.
 */
package com.valrelia.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.activity.DestroyUserActivity;
import com.valrelia.android.activity.ExitActivity;
import com.valrelia.android.activity.H5ResetPasswordActivity;
import com.valrelia.android.activity.Login_RegActivity;
import com.valrelia.android.activity.NoticeActivity;
import com.valrelia.android.activity.PointActivity;
import com.valrelia.android.activity.TouristActivity;
import com.valrelia.android.activity.WelcomeActivity;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.model.CoreModel;
import com.valrelia.android.model.ResetPwSwitchModel;
import com.valrelia.android.model.ResetPwSwitchPreference;
import com.valrelia.android.model.TouristUserModel;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserModel;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONObject;

/**
 * Each instance is bound to one Activity, which starts every screen and supplies resources and
 * preferences. The two maps are static, so every instance in the process shares them.
 */
public class ValreLiaHelper {

	/** 按callingpid分区的锁和返回值存储，用于等待界面返回结果 */
	public static final HashMap<Integer, Integer> lockMap = new HashMap<Integer, Integer>();
	/**
	 * Keyed by the caller's pid boxed as Integer. A blocked method returns the stored value's
	 * toString, or an empty string when the value is null. An entry stays until the next blocking
	 * call for the same pid removes it.
	 */
	public static final HashMap<Object, Object> resultMap = new HashMap<Object, Object>();

	/**
	 * Extra keys used by every bundle built here; a screen reading the extras must use the same
	 * strings.
	 */
	private static final String APPID = "appId";
	private static final String MERCHANTID = "merchantId";
	private static final String SERVERID = "serverId";
	private static final String KEY = "key";
	private static final String CHANNEL = "channel";
	private static final String CALLINGPID = "CallingPid";
	private static final String INTENT = "intent";
	private static final String RESULT = "result";
	private static final String LOGINED = "logined";
	/**
	 * Returned as a bare string, not JSON, by any guarded method called while another is running,
	 * so callers must test for it before parsing.
	 */
	private static final String IS_RUNING = "is runing";
	private static final String APPKEY = "appKey";

	private Activity mContext;
	private boolean mIsRuning = false;// 防止重复调用
	/**
	 * One bundle is reused by the other methods on this instance. The intents that carry a username,
	 * password or flag build a bundle of their own, so those reach no later screen.
	 */
	private Bundle bundle = null;
	/**
	 * Used only to report failures of the config and pay config requests.
	 */
	private CollectApi collectApi;

	/**
	 * The Activity serves as the context of every request, preference read and intent this
	 * instance makes.
	 */
	public ValreLiaHelper(Activity context) {
		mContext = context;
		collectApi = new CollectApi(mContext, "");
	}

	/**
	 * 获取配置
	 */
	public void doGetConfig() {
		// Runs on ValreLiaLoader.httpExecutorService rather than AsyncTask's default serial
		// executor. Nothing is returned to the caller, and a failure is only logged and reported
		// through collectApi with 0 as the second argument.
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				try {
					ValreLiaLoader.authApi.callGetConfig(mContext);

				} catch (ValreLiaExceptionCode ex) {
					// Server errors report their own code and message, while the HTTP and I/O
					// failures below share code 1000 with the exception's message.
					collectApi.config(1, 0, ex.mCode, ValreLiaExceptionCode.getErrorMessage(ex.mCode));
					LogUtils.printExceptionStackTrace(ex);
				} catch (HttpException e) {
					collectApi.config(1, 0, 1000, e.getMessage());
					LogUtils.printExceptionStackTrace(e);
				} catch (IOException e) {
					collectApi.config(1, 0, 1000, e.getMessage());
					LogUtils.printExceptionStackTrace(e);
				}
				return null;
			}
		}.executeOnExecutor(ValreLiaLoader.httpExecutorService, new String[0]);
	}

	/**
	 * 获取找回密码开关，隐私政策开关
	 */
	public void doGetSwitchInfo() {
		// 读sp里是否有开关值
		ResetPwSwitchPreference resetPwSwitchPreference = new ResetPwSwitchPreference(
				mContext);

		// Seeding only when nothing is stored means a reader finds a value even before or without
		// a server reply, and a stored value is never replaced by the default.
		if (resetPwSwitchPreference.get() == null) {
			// 如果没有的话，初始化开关数据
			resetPwSwitchPreference.save(new ResetPwSwitchModel("1",
					"https://www.sdkhost.example/sdk/retrieve/"));
		}
		// Uses a plain thread, not the shared executor. Only ValreLiaExceptionCode is caught, and
		// nothing reports back to the caller.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// 向服务器发送请求获取开关值 0关闭 1打开
				try {
					// Positions used are 0 for the reset state, 1 for the reset url, 2 and 3 for
					// the agreement switch and page, and 4 for the service link. With fewer than
					// five entries nothing is updated and the stored values stay.
					String[] val = ValreLiaLoader.authApi.callGetSwitch(
							mContext);
					// 判断返回的数据个数
					if (val != null && val.length >= 5) {
						// The agreement switch and service link are applied whatever the reset
						// state turns out to be; only the reset data is conditional.
						ResetPwSwitchModel resetPwSwitchModel = new ResetPwSwitchModel();
						resetPwSwitchModel.state = val[0];
						resetPwSwitchModel.url = val[1];
						// 对隐私政策是否开启和页面进行判断
						handleValOfSwitchAgreement(val[2], val[3]);
						// 找回密码数据写入sp
						ResetPwSwitchPreference mResetPwSwitchPreference = new ResetPwSwitchPreference(
								mContext);
						// 只有状态为开启且链接不为空时才覆盖原有数据
						if (!resetPwSwitchModel.state.equals("0")
								&& resetPwSwitchModel.state.equals("1")
								&& !TextUtils.isEmpty(resetPwSwitchModel.url)) {
							mResetPwSwitchPreference
									.save(resetPwSwitchModel);
						}
						// 客服系统链接
						Utils.updateCustomServiceUrl(mContext, val[4]);
					}
				} catch (ValreLiaExceptionCode ex) {
					LogUtils.printExceptionStackTrace(ex);
				}

			}
		}).start();
	}

	/**
	 * 对隐私政策开关进行判断和设置，设置失败时使用默认开启和默认页面
	 *
	 * @param val 开关值
	 * @param url 隐私政策页面
	 */
	public void handleValOfSwitchAgreement(String val, String url) {
		// A null or non-numeric val counts as refused, like any value other than 0 and 1.
		int iVal;// 0关，1开
		try {
			iVal = Integer.valueOf(val);
		} catch (NumberFormatException e) {
			iVal = -1;
		}
		// When Utils.updateSwitchOfAgreement returns false for the given pair, the call is
		// repeated with 1 and the default page. For example, "x" becomes -1, and if that is turned
		// down the switch ends up as 1. The second call's return is not checked.
		boolean update = Utils.updateSwitchOfAgreement(mContext, iVal, url);
		if (!update) {
			Utils.updateSwitchOfAgreement(
					mContext,
					1,
					"https://www.sdkhost.example/sdk/privacypolicy/");
		}
	}

	/**
	 * 游戏注册
	 */
	public String doReg() {
		//防重复
		if (mIsRuning)
			return IS_RUNING;
		// Set before any work so that a re-entrant call gets IS_RUNING. Every return below clears
		// it again.
		mIsRuning = true;

		// Binder.getCallingPid returns this process's own pid when no binder transaction is in
		// progress, so direct in-process callers share one key.
		int callingPid = Binder.getCallingPid();
		Integer pid = Integer.valueOf(callingPid);
		// The stored value is the same Integer instance as the key, and that instance is the
		// monitor. Whoever stores the result must lock and notify this exact object, because boxed
		// pids above 127 are not cached and equal values may be distinct objects.
		if (!lockMap.containsKey(pid))
			lockMap.put(pid, pid);

		// Created once and then overwritten key by key. Each method that fills the shared bundle
		// sets the intent, so no earlier screen choice survives.
		if (bundle == null)
			bundle = new Bundle();

		// CoreModel values are read as they are at call time. A failure while filling is logged,
		// and the screen still starts with whatever was put.
		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, pid);
			bundle.putString(INTENT, "register");

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		// An earlier result is cleared before the screen starts, so only this screen's result ends
		// the wait below.
		resultMap.remove(pid);
		// Returns as soon as the screen is started; the wait below is what holds this call until a
		// result is stored.
		startActivity(mContext, Login_RegActivity.class, callingPid, bundle);

		try {
			synchronized (lockMap.get(pid)) {
				// Blocks the calling thread with no timeout while no result is stored, so a result
				// stored before the wait, or a wakeup without one, is not lost.
				while (!resultMap.containsKey(pid))
					lockMap.get(pid).wait();
				// The lock entry is dropped once the result is seen, so the next call for this pid
				// installs a fresh monitor.
				lockMap.remove(pid);
			}
			// The result is read under the same pid but not removed here; the next call clears it
			// before its screen starts.
			Object object = resultMap.get(pid);
			if (object != null) {
				mIsRuning = false;
				return object.toString();
			} else {
				mIsRuning = false;
				// Reached when the pid's key exists with a null value.
				return "";
			}
		} catch (InterruptedException e) {
			LogUtils.printExceptionStackTrace(e);
			mIsRuning = false;
			// An interrupt ends the wait without a result. It leaves the lock entry in lockMap for
			// the next call to reuse, and leaves resultMap untouched.
			return "localInterruptedException";
		}


	}

	/**
	 * 游戏登陆
	 */
	public String doLogin() {
		//防重复
		if (mIsRuning)
			return IS_RUNING;
		mIsRuning = true;

		int callingPid = Binder.getCallingPid();
		Integer pid = Integer.valueOf(callingPid);
		if (!lockMap.containsKey(pid))
			lockMap.put(pid, pid);

		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, pid);
			bundle.putString(INTENT, "notice");

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		resultMap.remove(pid);
		// Same blocking sequence as doReg, but the first screen is the notice screen.
		// intentLogReg4Notice can then open the login screen under the same pid while this call
		// keeps waiting.
		startActivity(mContext, NoticeActivity.class, callingPid, bundle);

		try {
			synchronized (lockMap.get(pid)) {
				while (!resultMap.containsKey(pid))
					lockMap.get(pid).wait();
				lockMap.remove(pid);
			}
			Object object = resultMap.get(pid);
			if (object != null) {
				mIsRuning = false;
				return object.toString();
			} else {
				mIsRuning = false;
				return "";
			}
		} catch (InterruptedException e) {
			LogUtils.printExceptionStackTrace(e);
			mIsRuning = false;
			return "localInterruptedException";
		}


	}

	/**
	 * 退出登录
	 */
	public String doLogout() {
		//防重复
		if (mIsRuning)
			return IS_RUNING;
		mIsRuning = true;
		JSONObject json;
		try {
			// 清除本地已登录信息
			ValreLiaLoader.utils.loginoutUser(mContext);
			ValreLiaLoader.utils.loginoutTourist(mContext);
			json = new JSONObject();
			// Success carries result as the string "1", while failures use the number -1.
			json.put(RESULT, "1");
			json.put("tips", mContext.getResources().getString(
					CalravikSDKR.string.valrelia_logout_success));
			// The role is cleared only after both records have been removed without an exception.
			CoreModel.role = "";
			LogUtils.e("tag", "logout=" + CoreModel.role);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			try {
				json = new JSONObject();
				json.put(RESULT, -1);
				json.put("error_msg", mContext.getResources().getString(
						CalravikSDKR.string.valrelia_logout_failed));
				json.put("error_code", 3003);
			} catch (Exception ee) {
				mIsRuning = false;
				return ee.getMessage();
			}
		}
		mIsRuning = false;
		return json.toString();

	}

	/**
	 * 账户注销
	 */
	public String destroyUser() {
		//防重复
		if (mIsRuning)
			return IS_RUNING;
		mIsRuning = true;

		// The login check runs before any lock or screen, so a logged-out caller gets error_code
		// 7002 at once and never blocks.
		TouristUserModel touristUserModel = new TouristUserModel(mContext);
		TouristUserParceable touristUserParceable = touristUserModel
				.getTouristUserinfo();
		boolean isTourist = ValreLiaLoader.utils
				.checkIsTouristLogined(touristUserParceable);
		boolean isNormalLoined = ValreLiaLoader.utils.checkIsLogined(mContext);
		if (!isTourist && !isNormalLoined) {
			LogUtils.d("BSGameSdkHelper", "is not login");
			JSONObject json = new JSONObject();
			try {
				json.put(RESULT, -1);
				json.put("error_msg", "user is not login");
				json.put("error_code", 7002);
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			mIsRuning = false;
			return json.toString();
		} else {
			LogUtils.d("BSGameSdkHelper", "is login");
		}

		int callingPid = Binder.getCallingPid();
		Integer pid = Integer.valueOf(callingPid);
		if (!lockMap.containsKey(pid))
			lockMap.put(pid, pid);

		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, pid);
			bundle.putString(INTENT, "destroyUser");

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		resultMap.remove(pid);
		startActivity(mContext, DestroyUserActivity.class, callingPid, bundle);

		try {
			synchronized (lockMap.get(pid)) {
				while (!resultMap.containsKey(pid))
					lockMap.get(pid).wait();
				lockMap.remove(pid);
			}
			Object object = resultMap.get(pid);
			if (object != null) {
				mIsRuning = false;
				return object.toString();
			} else {
				mIsRuning = false;
				return "";
			}
		} catch (InterruptedException e) {
			LogUtils.printExceptionStackTrace(e);
			mIsRuning = false;
			return "localInterruptedException";
		}


	}

	/**
	 * 判断当前用户是否登录。
	 */
	public String doCheck() {
		//防重复
		if (mIsRuning)
			return IS_RUNING;
		mIsRuning = true;

		JSONObject json;
		try {
			json = new JSONObject();
			// 判断游客和普通用户分别是否登录
			boolean is_logined_normal = ValreLiaLoader.utils
					.checkIsLogined(mContext);
			boolean is_logined_tourist = ValreLiaLoader.utils
					.checkIsTouristLogined(mContext);
			LogUtils.d("resTourist", is_logined_tourist + "");
			// A normal login is checked first. result is 1 in every branch, and the answer is the
			// string in logined: for example "true" for a tourist-only login and "false" when
			// neither is logged in.
			if (is_logined_normal) {
				// 普通用户已经登录
				json.put(RESULT, 1);
				json.put(LOGINED, String.valueOf(is_logined_normal));
			} else if (is_logined_tourist) {
				// 游客用户已经登录
				json.put(RESULT, 1);
				json.put(LOGINED, String.valueOf(is_logined_tourist));
			} else {
				// 用户没有登录
				json.put(RESULT, 1);
				json.put(LOGINED, "false");
			}
		} catch (Exception e) {
			// Any failure during the checks is answered as not logged in rather than as an error.
			try {
				json = new JSONObject();
				json.put(RESULT, 1);
				json.put(LOGINED, "false");
			} catch (Exception ee) {
				mIsRuning = false;
				return ee.getMessage();
			}
		}
		mIsRuning = false;
		return json.toString();

	}

	/**
	 * 获取当前登录用户信息（游客优先）
	 */
	public String geyUserInfo() {
		//防重复
		if (mIsRuning)
			return IS_RUNING;
		mIsRuning = true;

		JSONObject json = null;
		TouristUserModel tum = new TouristUserModel(mContext);
		try {
			TouristUserParceable up = tum.getTouristUserinfo();
			boolean isTourist_logined = ValreLiaLoader.utils
					.checkIsTouristLogined(up);
			boolean isNormalLoined = ValreLiaLoader.utils
					.checkIsLogined(mContext);
			// A tourist login wins even when a normal user is also logged in. The tourist's
			// nickname is sent as username, and for both kinds expire_in goes out as expire_times.
			if (isTourist_logined) {
				json = new JSONObject();
				json.put(RESULT, "1");
				json.put("uid", up.uid);
				json.put("username", up.nickname);
				json.put("access_token", up.access_token);
				json.put("avatar", up.avatar);
				json.put("s_avatar", up.s_avatar);
				json.put("expire_times", up.expire_in);
				json.put("refresh_token", up.refresh_token);
				json.put("last_login_time", up.last_login_time);
			} else if (isNormalLoined) {
				UserModel um = new UserModel(mContext);
				UserParcelable userParcelable = um.getUserinfo();
				json = new JSONObject();
				json.put(RESULT, "1");
				json.put("uid", userParcelable.uid);
				json.put("username", userParcelable.username);
				json.put("access_token", userParcelable.access_token);
				json.put("avatar", userParcelable.avatar);
				json.put("s_avatar", userParcelable.s_avatar);
				json.put("expire_times", userParcelable.expire_in);
				json.put("refresh_token", userParcelable.refresh_token);
				json.put("last_login_time", userParcelable.last_login_time);
			} else {
				json = new JSONObject();
				json.put(RESULT, -1);
				json.put(
						"error_msg",
						mContext.getResources().getString(
								CalravikSDKR.string.valrelia_user_not_login_or_login_timeout));
				json.put("error_code", 3002);
			}
		} catch (Exception e) {
			// Any failure while reading gives the same error_code 3002 reply as the not-logged-in
			// branch.
			json = new JSONObject();
			try {
				json.put(RESULT, -1);
				json.put(
						"error_msg",
						mContext.getResources().getString(
								CalravikSDKR.string.valrelia_user_not_login_or_login_timeout));
				json.put("error_code", 3002);
			} catch (Exception ee) {
				mIsRuning = false;
				return ee.getMessage();
			}
		}
		mIsRuning = false;
		return json.toString();

	}

	/**
	 * 退出游戏
	 */
	public String doGameout() {
		//防重复
		if (mIsRuning)
			return IS_RUNING;
		mIsRuning = true;

		int callingPid = Binder.getCallingPid();
		Integer pid = Integer.valueOf(callingPid);
		if (!lockMap.containsKey(pid))
			lockMap.put(pid, pid);

		if (bundle == null)
			bundle = new Bundle();

		try {
			// Only the pid and intent are set. App keys put by an earlier method on this instance
			// stay in the shared bundle and reach the exit screen too, while a first call on a new
			// instance sends none.
			bundle.putInt(CALLINGPID, pid);
			bundle.putString(INTENT, "gameout");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		resultMap.remove(pid);
		startActivity(mContext, ExitActivity.class, callingPid, bundle);

		try {
			synchronized (lockMap.get(pid)) {
				while (!resultMap.containsKey(pid))
					lockMap.get(pid).wait();
				lockMap.remove(pid);
			}
			Object object = resultMap.get(pid);
			if (object != null) {
				mIsRuning = false;
				return object.toString();
			} else {
				mIsRuning = false;
				return "";
			}
		} catch (InterruptedException e) {
			LogUtils.printExceptionStackTrace(e);
			mIsRuning = false;
			return "localInterruptedException";
		}




	}

	/**
	 * Writes the pid into the given bundle, so the caller's bundle is changed as well. A null
	 * bundle is replaced by a new one holding only the pid.
	 */
	public static void startActivity(Context context, Class<?> cls,
									 int callingPid, Bundle b) {
		Intent intent = new Intent(context, cls);
		if (b == null)
			b = new Bundle();
		b.putInt(CALLINGPID, callingPid);
		intent.putExtras(b);
		context.startActivity(intent);
	}

	/**
	 * 从公告页跳转到登录
	 */
	public void intentLogReg4Notice(int callingPid) {
		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			// channel goes in through putSerializable here but through putString elsewhere; the
			// stored object is the same String either way.
			bundle.putSerializable(CHANNEL, CoreModel.channel);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString(INTENT, "login");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		// Unlike the blocking methods, this returns as soon as the screen is started and touches
		// neither lockMap nor resultMap.
		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 从注册登陆页跳转到游客登录页
	 */
	public void intentTorist4LogReg(int callingPid) {
		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putSerializable(CHANNEL, CoreModel.channel);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString(INTENT, "tourist");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		// Same shared-bundle fill as intentLogReg4Notice. Only the target screen and the intent
		// "tourist" differ.
		Intent intent = new Intent(mContext, TouristActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 从游客登陆页跳转到注册登录页
	 */
	public void intentLogReg4Torist(int callingPid) {
		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString(INTENT, "login");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	public void intentLogReg4BindSuccess(int callingPid, String username,
										  String password) {
		Bundle bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString(INTENT, "tourist_bind");
			bundle.putString("username", username);
			bundle.putString("password", password);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 跳转到欢迎页
	 */
	public void intentWelcome4LogReg(int callingPid) {
		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString(INTENT, "welcome");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(mContext, WelcomeActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 跳转到H5重置密码页
	 */
	public void intentH5Reset4LogReg(int callingPid, String username,
									 String password, boolean reset_finish_to_login) {
		Bundle bundle = new Bundle();
		try {
			// The app keys are not set here; the reset page does not read them.
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString("username", username);
			bundle.putString("password", password);
			bundle.putBoolean("reset_finish_to_login", reset_finish_to_login);
			bundle.putString(INTENT, "resetPwd");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(mContext, H5ResetPasswordActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 从H5重置密码页跳转到登录页
	 */
	public void intentLogReg4H5Reset(int callingPid, String username,
									  String password, boolean isSwitchUser) {
		Bundle bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString(INTENT, "login");
			// isSwitchUser is set only by the two methods with local bundles, so it never lingers
			// in the shared bundle.
			bundle.putBoolean("isSwitchUser", isSwitchUser);
			bundle.putString("username", username);
			bundle.putString("password", password);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 从欢迎页跳转到登录页
	 */
	public void intentLogReg4Welcome(int callingPid, boolean isSwitchUser) {
		Bundle bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString(INTENT, "login");
			bundle.putBoolean("isSwitchUser", isSwitchUser);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(mContext, Login_RegActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 跳转到PointActivity
	 */
	public void intentPoint4LogReg(int callingPid) {
		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putString(APPID, CoreModel.appId);
			bundle.putString(CHANNEL, CoreModel.channel);
			bundle.putString(SERVERID, CoreModel.serverId);
			bundle.putString(MERCHANTID, CoreModel.merchantId);
			bundle.putString(KEY, CoreModel.key);
			bundle.putString(APPKEY, CoreModel.appKey);
			bundle.putInt(CALLINGPID, callingPid);
			bundle.putString(INTENT, "point");
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		Intent intent = new Intent(mContext, PointActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * 获取支付配置
	 */
	public void doGetPayConfig() {
		// Same pattern as doGetConfig on the same executor. Failures are reported with 1 as the
		// second argument instead of 0, and here the log comes before the report.
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				try {
					ValreLiaLoader.authApi.callGetPayConfig(mContext);
				} catch (ValreLiaExceptionCode ex) {
					LogUtils.printExceptionStackTrace(ex);
					collectApi.config(1, 1, ex.mCode, ValreLiaExceptionCode.getErrorMessage(ex.mCode));
				} catch (HttpException e) {
					LogUtils.printExceptionStackTrace(e);
					collectApi.config(1, 1, 1000, e.getMessage());
				} catch (IOException e) {
					LogUtils.printExceptionStackTrace(e);
					collectApi.config(1, 1, 1000, e.getMessage());
				}
				return null;
			}
		}.executeOnExecutor(ValreLiaLoader.httpExecutorService, new String[0]);
	}
}
