/*
 * Keeps a UserinfoCache in the userinfo_cache file and changes it by read-modify-write: load the
 * whole map, change one entry, then serialize and store it again. Each step holds the class lock,
 * so two instances in one process cannot overwrite each other's changes.
 */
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
		// The lock is reentrant, so the update methods below can call this while already holding
		// it without blocking.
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
		saveUserCache(user.uid, user);
	}

	/** 以用户名为键缓存（需含密码）；user 已含 authuser 的资料 */
	public void saveUserCacheWithUname(UserParcelable user, ValreLiaAuth authuser) {
		saveUserCache(user.username, user);
	}

	private void saveUserCache(String key, UserParcelable user) {
		// A null or empty key is skipped, e.g. a user with no username saved through
		// saveUserCacheWithUname.
		if (TextUtils.isEmpty(key))
			return;
		synchronized (UserinfoCacheModel.class) {
			UserinfoCache cache = getUserinfoCache();
			cache.mUserinfoList.put(key, user);
			put("userinfo_cache", SerializeUtils.serialize(cache));
		}
	}
}
