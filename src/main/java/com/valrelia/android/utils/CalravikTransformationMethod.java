/*
 * Password masking that keeps the platform behavior it extends unchanged.
 */
package com.valrelia.android.utils;

import android.text.method.PasswordTransformationMethod;

/**
 * 输入内容显示为圆点
 */
public class CalravikTransformationMethod extends PasswordTransformationMethod {

	public CalravikTransformationMethod() {
	}
}
