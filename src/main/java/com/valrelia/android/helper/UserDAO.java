/*
 * Keeps a single shared object that, after init receives a Context, holds four model stores and
 * forwards account work to them: the current logged-in user, the one tourist account, the
 * username–password list and a user info cache. Callers must run getInstance().init(context)
 * before anything else, because every model field stays null until init and each other method
 * dereferences one. The three save methods all end in putUserinfo on the current-user store.
 * saveUserInfoWithUser edits the record already stored, while both saveUserInfo overloads build a
 * new record from the auth response and store that instead.
 */
package com.valrelia.android.helper;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.api.CalravikAuthApiConifg;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.model.TouristUserModel;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserModel;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserinfoCacheModel;
import com.valrelia.android.model.UsernameListModel;
import com.valrelia.android.utils.LogUtils;

import java.util.Map;

public class UserDAO {
	/**
	 * Created lazily by getInstance. The model fields below belong to this instance and are filled
	 * only by init.
	 */
	private static UserDAO mUserDao = null;
	private UserModel mUserModel;
	private TouristUserModel mTouristUserModel;
	private UsernameListModel mUsernameListModel;
	private UserinfoCacheModel mUserinfoCacheModle;
	private Context mContext = null;

	/**
	 * Double-checked creation: the outer null test skips the lock once the instance exists, and
	 * the inner test keeps two threads that both saw null from each building one.
	 */
	public static UserDAO getInstance() {
		if (mUserDao == null) {
			synchronized (UserDAO.class) {
				if (mUserDao == null) {
					mUserDao = new UserDAO();
				}
			}
		}
		return mUserDao;
	}

	public UserDAO() {
	}

	/**
	 * Builds new model objects bound to the given Context on every call, so a later call replaces
	 * the earlier ones. It returns the static shared instance so that getInstance().init(context)
	 * can be chained.
	 */
	public UserDAO init(Context context) {
		synchronized (UserDAO.class) {
			mContext = context;
			mUserModel = new UserModel(mContext);// 单帐户
			mTouristUserModel = new TouristUserModel(mContext);// 游客一定是唯一的帐户
			mUsernameListModel = new UsernameListModel(mContext);// 密码列表
			mUserinfoCacheModle = new UserinfoCacheModel(mContext);
		}
		return mUserDao;
	}

	/** 当前登录账户用户 */
	public UserParcelable getUser() {
		return mUserModel.getUserinfo();
	}

	/**
	 * Merges into the stored record rather than replacing it. Only the four token fields and the
	 * login time come from user, and nickname and both avatars are overwritten only when authuser
	 * is non-null. uid, username, password and platform keep their stored values.
	 */
	public void saveUserInfoWithUser(UserParcelable user, ValreLiaAuth authuser) {
		UserParcelable mAuthuser = mUserModel.getUserinfo();
		mAuthuser.access_token = user.access_token;
		mAuthuser.refresh_token = user.refresh_token;
		mAuthuser.expire_in = user.expire_in;
		mAuthuser.long_expire_in = user.long_expire_in;
		mAuthuser.last_login_time = CalravikAuthApiConifg.getSystemTime();
		if (authuser != null) {
			mAuthuser.nickname = authuser.mUName;
			mAuthuser.avatar = authuser.mAvatar;
			mAuthuser.s_avatar = authuser.mBig_Avatar;
		}
		mUserModel.putUserinfo(mAuthuser);
	}

	/**
	 * Starts from a new record, so any field not set here is lost when putUserinfo stores it.
	 * Empty strings from user are skipped and leave that field at its default.
	 */
	public void saveUserInfo(ValreLiaAuth user, int type) {
		UserParcelable mAuthuser = new UserParcelable();
		if (!TextUtils.isEmpty(user.mMid))
			mAuthuser.uid = user.mMid;

		if (!TextUtils.isEmpty(user.mUName))
			mAuthuser.nickname = user.mUName;

		if (!TextUtils.isEmpty(user.mAvatar))
			mAuthuser.avatar = user.mAvatar;

		if (!TextUtils.isEmpty(user.mBig_Avatar))
			mAuthuser.s_avatar = user.mBig_Avatar;

		if (!TextUtils.isEmpty(user.third_accessKey))
			mAuthuser.third_accessKey = user.third_accessKey;

		if (!TextUtils.isEmpty(user.mAccessKey))
			mAuthuser.access_token = user.mAccessKey;

		mAuthuser.platform = type;
		mAuthuser.last_login_time = CalravikAuthApiConifg.getSystemTime();
		// The refresh token falls back to the access token. With third_accessKey "abc" it becomes
		// "abc"; with third_accessKey empty it takes whatever access_token got from mAccessKey.
		mAuthuser.refresh_token = TextUtils.isEmpty(mAuthuser.third_accessKey) ? mAuthuser.access_token : mAuthuser.third_accessKey;
		// 本地token有效期180天
		mAuthuser.expire_in = CalravikAuthApiConifg.getSystemTime() + (1000L * 3600 * 24 * 180);
		// Username copies the nickname, because this overload receives no separate username.
		mAuthuser.username = mAuthuser.nickname;
		mUserModel.putUserinfo(mAuthuser);

	}

	/**
	 * Also builds a new record. Access and refresh token both take mAccessKey, and both avatars
	 * are copied even when null. The expiry strings go through Long.valueOf, so a non-numeric
	 * value throws NumberFormatException before anything is saved.
	 */
	public void saveUserInfo(ValreLiaAuth user, String username, String password) {
		UserParcelable mAuthuser = new UserParcelable();
		if (!TextUtils.isEmpty(user.mMid))
			mAuthuser.uid = user.mMid;
		if (username != null)
			mAuthuser.username = username;
		if (user.mUName != null)
			mAuthuser.nickname = user.mUName;
		mAuthuser.access_token = user.mAccessKey;
		mAuthuser.refresh_token = user.mAccessKey;
		if (!TextUtils.isEmpty(user.mExpires))
			mAuthuser.expire_in = Long.valueOf(user.mExpires);
		if (!TextUtils.isEmpty(user.mLongExpires))
			mAuthuser.long_expire_in = Long.valueOf(user.mLongExpires);
		mAuthuser.avatar = user.mAvatar;
		mAuthuser.s_avatar = user.mBig_Avatar;
		// A null password leaves both password fields at their defaults; otherwise the same value
		// goes into both.
		if (password != null) {
			mAuthuser.original_password = password;
			mAuthuser.password = password;
		}
		mAuthuser.last_login_time = CalravikAuthApiConifg.getSystemTime();
		mUserModel.putUserinfo(mAuthuser);

	}

	/**
	 * Clears only the current-user store. The tourist account, the username–password list and the
	 * cache each have their own clear method.
	 */
	public void clearAllUserinfo() {
		mUserModel.clear();
	}

	/*******************************************************************************/
	/**********************
	 * 
	 * 游客帐号相关
	 * 
	 * ***********************
	 */

	public void clearAllTouristInfo() {
		mTouristUserModel.clear();
	}

	public TouristUserParceable getTouristUserParceable() {
		return mTouristUserModel.getTouristUserinfo();
	}
	
	/** 获取所有的用户名--密码 列表 */
	public Map<String, String> getUNamePwdMap() {
		// Returns the map field of the loaded list object directly.
		return	mUsernameListModel.getUNameList().mUNamepwdMap;
	}

	/** 清空所有用户的密码记录 */
	public void clearAllUnamePwd() {
		mUsernameListModel.clear();
	}

	public void removeUNamePwdMapWithUname(String username) {
		mUsernameListModel.removeUNamePwdMapWithUname(username);
	}

	public void saveUserCacheWithUid(UserParcelable user, ValreLiaAuth authuser) {
		mUserinfoCacheModle.saveUserCacheWithUid(user, authuser);
	}

	public void saveUserCacheWithUname(UserParcelable user, ValreLiaAuth authuser) {
		mUserinfoCacheModle.saveUserCacheWithUname(user, authuser);

	}

	public void clearAllUserinfoCache() {
		mUserinfoCacheModle.clear();
	}
}
