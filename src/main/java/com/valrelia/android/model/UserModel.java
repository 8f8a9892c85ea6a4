/*
 * Stores the current account's UserParcelable under the key userinfo, and its reads never return
 * null.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.SerializeUtils;

/**
 * 当前登录的帐户
 */
public class UserModel extends Model {
	public final static String action = "userinfo";

	public UserModel(Context context) {
		super(context, action, false);
	}

	/** 没有保存的帐户时返回空的UserParcelable */
	public UserParcelable getUserinfo() {
		UserParcelable user = (UserParcelable) SerializeUtils.deSerialization(get("userinfo"));
		// An empty UserParcelable has a null uid and null tokens, so callers must test its fields
		// rather than the object itself.
		return user != null ? user : new UserParcelable();
	}

	public void putUserinfo(UserParcelable user) {
		put("userinfo", SerializeUtils.serialize(user));
	}
}
