/*
 * Checks whether a normal user or a tourist holds an unexpired token, and clears either one's
 * stored data. It also keeps the customer-service URL and the agreement switch and URL in one
 * private SharedPreferences file named by PREFS.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valrelia.android.model.TouristUserModel;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserModel;
import com.valrelia.android.model.UserParcelable;

/**
 * 登录状态判断与退出；客服链接、隐私政策开关的存储
 */
public class Utils {
	private static final String PREFS = "valrelia_switch";
	private static final String CUSTOM_SERVICE_URL = "custom_service_url";
	private static final String AGREEMENT_SWITCH = "agreement_switch";
	private static final String AGREEMENT_URL = "agreement_url";

	/** 普通用户是否已登录且未过期 */
	public boolean checkIsLogined(Context context) {
		UserParcelable user = new UserModel(context).getUserinfo();
		// expire_in is compared with System.currentTimeMillis(), so it is an absolute time in
		// milliseconds. A value of now + 1000 counts as logged in; any value at or before now does
		// not.
		return !TextUtils.isEmpty(user.access_token) && user.expire_in > System.currentTimeMillis();
	}

	public boolean checkIsTouristLogined(Context context) {
		return checkIsTouristLogined(new TouristUserModel(context).getTouristUserinfo());
	}

	/** 游客是否已登录且未过期；null为未登录 */
	public boolean checkIsTouristLogined(TouristUserParceable tourist) {
		return tourist != null && !TextUtils.isEmpty(tourist.access_token) && tourist.expire_in > System.currentTimeMillis();
	}

	public void loginoutUser(Context context) {
		new UserModel(context).clear();
	}

	public void loginoutTourist(Context context) {
		new TouristUserModel(context).clear();
	}

	public static void updateCustomServiceUrl(Context context, String url) {
		// commit() writes the file before returning, unlike apply().
		prefs(context).edit().putString(CUSTOM_SERVICE_URL, url).commit();
	}

	/** value须为0（关）或1（开）且url非空，否则不保存并返回false */
	public static boolean updateSwitchOfAgreement(Context context, int value, String url) {
		// For example, value 2, or value 1 with an empty url, returns false and leaves both stored
		// entries unchanged.
		if ((value != 0 && value != 1) || TextUtils.isEmpty(url))
			return false;
		prefs(context).edit().putInt(AGREEMENT_SWITCH, value).putString(AGREEMENT_URL, url).commit();
		return true;
	}

	public static String getCustomServiceUrl(Context context) {
		return prefs(context).getString(CUSTOM_SERVICE_URL, "");
	}

	public static String getAgreementUrl(Context context) {
		return prefs(context).getString(AGREEMENT_URL, "");
	}

	/** 隐私政策开关，默认1（开） */
	public static int getSwitchOfAgreement(Context context) {
		// Until a valid switch has been saved this reads as 1, while the two URL getters return an
		// empty string until they are set.
		return prefs(context).getInt(AGREEMENT_SWITCH, 1);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
