/*
 * Serializable record of the logged-in account, including tokens, expiries, platform and password
 * fields. UserModel and UserinfoCacheModel store it whole.
 */
package com.valrelia.android.model;

import java.io.Serializable;

/**
 * 登录用户信息
 */
public class UserParcelable implements Serializable {
	/**
	 * Changing this id would make stored copies fail to read, and the stores treat that as nothing
	 * saved.
	 */
	private static final long serialVersionUID = 1L;

	public String uid;
	public String username;
	public String nickname;
	public String access_token;
	public String refresh_token;
	public String avatar;
	public String s_avatar;
	public String third_accessKey;
	public long expire_in;
	public long long_expire_in;
	public long last_login_time;
	public int platform;
	public String password;
	public String original_password;

	public UserParcelable() {
	}
}
