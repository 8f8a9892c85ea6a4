/*
 * Serializable holder for the reset-password switch state and page url, stored by
 * ResetPwSwitchPreference.
 */
package com.valrelia.android.model;

import java.io.Serializable;

/**
 * 找回密码开关：state "1"开 "0"关，url 找回密码页面
 */
public class ResetPwSwitchModel implements Serializable {
	/**
	 * A fixed id keeps previously stored copies readable.
	 */
	private static final long serialVersionUID = 1L;

	public String state;
	public String url;

	public ResetPwSwitchModel() {
	}

	public ResetPwSwitchModel(String state, String url) {
		this.state = state;
		this.url = url;
	}
}
