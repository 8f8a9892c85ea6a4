/*
 * Stores one ResetPwSwitchModel as Base64 text under the key reset_pw_switch_info in the
 * reset_pw_switch file.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.SerializeUtils;

/**
 * 找回密码开关的存储
 */
public class ResetPwSwitchPreference extends Model {
	public final static String action = "reset_pw_switch";

	public ResetPwSwitchPreference(Context context) {
		super(context, action, false);
	}

	/** 没有保存时返回null */
	public ResetPwSwitchModel get() {
		// Unreadable stored data also returns null, because deSerialization answers null on any
		// exception.
		return (ResetPwSwitchModel) SerializeUtils.deSerialization(get("reset_pw_switch_info"));
	}

	public void save(ResetPwSwitchModel model) {
		put("reset_pw_switch_info", SerializeUtils.serialize(model));
	}
}
