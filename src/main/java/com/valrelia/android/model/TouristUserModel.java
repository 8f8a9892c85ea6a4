/*
 * Keeps at most one tourist account, serialized under tourist_userinfo in its own preferences
 * file. Saving replaces any earlier account.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.SerializeUtils;

/**
 * 游客帐户（唯一）
 */
public class TouristUserModel extends Model {
	public final static String action = "tourist_userinfo";

	public TouristUserModel(Context context) {
		super(context, action, false);
	}

	/** 没有游客帐户时返回null */
	public TouristUserParceable getTouristUserinfo() {
		return (TouristUserParceable) SerializeUtils.deSerialization(get("tourist_userinfo"));
	}

	public void putTouristUserinfo(TouristUserParceable user) {
		// If serialize fails it returns null, and putString with null removes the key, so
		// getTouristUserinfo then returns null.
		put("tourist_userinfo", SerializeUtils.serialize(user));
	}
}
