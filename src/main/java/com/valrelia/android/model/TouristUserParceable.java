/*
 * Serializable snapshot of a tourist login, with its tokens and two long time fields, stored by
 * TouristUserModel.
 */
package com.valrelia.android.model;

import java.io.Serializable;

/**
 * 游客用户信息
 */
public class TouristUserParceable implements Serializable {
	/**
	 * Keeps stored copies readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	public String uid;
	public String nickname;
	public String avatar;
	public String s_avatar;
	public String access_token;
	public String refresh_token;
	public long expire_in;
	public long last_login_time;

	public TouristUserParceable() {
	}
}
