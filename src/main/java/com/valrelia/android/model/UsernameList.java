/*
 * Serializable map from remembered username to password; saving a name again overwrites its
 * password.
 */
package com.valrelia.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户名--密码 列表
 */
public class UsernameList implements Serializable {
	private static final long serialVersionUID = 1L;

	public Map<String, String> mUNamepwdMap = new HashMap<String, String>();
}
