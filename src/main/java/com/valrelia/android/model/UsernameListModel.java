/*
 * Stores the remembered-login map under uname_pwd_list. It changes the map by read-modify-write
 * under the class lock, so concurrent updates in one process are not lost.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.SerializeUtils;

/**
 * 记住的用户名--密码
 */
public class UsernameListModel extends Model {
	public final static String action = "username_list";

	public UsernameListModel(Context context) {
		super(context, action, false);
	}

	public UsernameList getUNameList() {
		synchronized (UsernameListModel.class) {
			UsernameList list = (UsernameList) SerializeUtils.deSerialization(get("uname_pwd_list"));
			// When nothing is saved or the stored data is unreadable, this returns an empty list,
			// so callers never get null.
			return list != null ? list : new UsernameList();
		}
	}

	public void putUNamePwd(String username, String password) {
		synchronized (UsernameListModel.class) {
			UsernameList list = getUNameList();
			// HashMap put replaces the password when the username is already present.
			list.mUNamepwdMap.put(username, password);
			put("uname_pwd_list", SerializeUtils.serialize(list));
		}
	}

	public void removeUNamePwdMapWithUname(String username) {
		synchronized (UsernameListModel.class) {
			UsernameList list = getUNameList();
			list.mUNamepwdMap.remove(username);
			put("uname_pwd_list", SerializeUtils.serialize(list));
		}
	}
}
