package com.valrelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.utils.SerializeUtils;

/**
 * 帐户信息缓存，网络不通时用于校验登录
 */
public class UserinfoCacheModel extends Model {
	public final static String action = "userinfo_cache";

	public UserinfoCacheModel(Context context) {
		super(context, action, false);
	}

	public UserinfoCache getUserinfoCache() {
		synchronized (UserinfoCacheModel.class) {
			UserinfoCache cache = (UserinfoCache) SerializeUtils.deSerialization(get("userinfo_cache"));
			return cache != null ? cache : new UserinfoCache();
		}
	}

	/** 删除该用户名及该用户uid下的缓存 */
	public void removeCacheWithUname(String username, UserParcelable user) {
		synchronized (UserinfoCacheModel.class) {
			UserinfoCache cache = getUserinfoCache();
			cache.mUserinfoList.remove(username);
			if (user != null)
				cache.mUserinfoList.remove(user.uid);
			put("userinfo_cache", SerializeUtils.serialize(cache));
		}
	}

	public void saveUserCacheWithUid(UserParcelable user, ValreLiaAuth authuser) {
		saveUserCache(mergeAuth(user, authuser).uid, user);
	}

	/** 以用户名为键缓存（需含密码） */
	public void saveUserCacheWithUname(UserParcelable user, ValreLiaAuth authuser) {
		saveUserCache(mergeAuth(user, authuser).username, user);
	}

	private void saveUserCache(String key, UserParcelable user) {
		if (TextUtils.isEmpty(key))
			return;
		synchronized (UserinfoCacheModel.class) {
			UserinfoCache cache = getUserinfoCache();
			cache.mUserinfoList.put(key, user);
			put("userinfo_cache", SerializeUtils.serialize(cache));
		}
	}

	private static UserParcelable mergeAuth(UserParcelable user, ValreLiaAuth authuser) {
		if (authuser != null) {
			if (!TextUtils.isEmpty(authuser.mMid))
				user.uid = authuser.mMid;
			if (!TextUtils.isEmpty(authuser.mUName))
				user.nickname = authuser.mUName;
			if (!TextUtils.isEmpty(authuser.mAvatar))
				user.avatar = authuser.mAvatar;
			if (!TextUtils.isEmpty(authuser.mBig_Avatar))
				user.s_avatar = authuser.mBig_Avatar;
		}
		return user;
	}
}
