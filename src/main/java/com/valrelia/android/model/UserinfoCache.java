/*
 * One serializable map from username or uid to account, read and rewritten whole by
 * UserinfoCacheModel.
 */
package com.valrelia.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地缓存的帐户信息，键为用户名或uid
 */
public class UserinfoCache implements Serializable {
	private static final long serialVersionUID = 1L;

	public Map<String, UserParcelable> mUserinfoList = new HashMap<String, UserParcelable>();
}
