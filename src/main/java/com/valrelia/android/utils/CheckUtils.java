/*
 * Form checks that stop at the first rule that fails and show one toast for it. Three listeners
 * keep a field's clear button in step with its text, focus and touch. Each listener sets the
 * button's visibility only on its own event, so attaching all three covers typing, losing focus
 * and tapping.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 表单校验，以及输入框清除按钮的显示
 */
public class CheckUtils {

	/**
	 * 校验手机注册表单：昵称非空（needNickname时）、短信验证码非空、密码6-20位；不通过时提示原因
	 */
	public static boolean checkFormTelReg(Context context, EditText nickname, EditText captcha, EditText password, boolean needNickname) {
		// Nickname and captcha are trimmed before the empty test, so input made only of spaces
		// fails.
		if (needNickname && TextUtils.isEmpty(nickname.getText().toString().trim())) {
			ToastUtil.showCustomToast(context, CalravikSDKR.string.valrelia_check_nickname_empty);
			return false;
		}
		if (TextUtils.isEmpty(captcha.getText().toString().trim())) {
			ToastUtil.showCustomToast(context, CalravikSDKR.string.valrelia_check_sms_code_empty);
			return false;
		}
		// Password length is taken untrimmed, so spaces count, e.g. five letters plus one space
		// pass as length 6.
		int length = password.getText().length();
		if (length < 6 || length > 20) {
			ToastUtil.showCustomToast(context, CalravikSDKR.string.valrelia_check_password_length);
			return false;
		}
		return true;
	}

	/** 校验手机号：5-15位数字 */
	public static boolean checkFormTel(Context context, TextView tel) {
		// matches needs the whole trimmed text to be 5 to 15 digits, so "+86123" fails because of
		// the plus sign and "1234" fails because it is too short.
		if (!tel.getText().toString().trim().matches("[0-9]{5,15}")) {
			ToastUtil.showCustomToast(context, CalravikSDKR.string.valrelia_check_tel_invalid);
			return false;
		}
		return true;
	}

	/** 有内容时显示清除按钮 */
	public static class Edit_TextWatcher implements TextWatcher {
		private ImageButton del;

		public Edit_TextWatcher(ImageButton del) {
			this.del = del;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			del.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** 获得焦点且有内容时显示清除按钮，失去焦点时隐藏 */
	public static class EditDel_OnFocusChangeListener implements View.OnFocusChangeListener {
		private ImageButton del;

		public EditDel_OnFocusChangeListener(ImageButton del) {
			this.del = del;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			boolean hasText = ((TextView) v).getText().length() > 0;
			// The button needs both focus and text to show, and losing focus always hides it.
			del.setVisibility(hasFocus && hasText ? View.VISIBLE : View.GONE);
		}
	}

	/** 点击输入框时，有内容则显示清除按钮 */
	public static class EditDel_OnTouchListener implements View.OnTouchListener {
		private EditText edit;
		private ImageButton del;

		public EditDel_OnTouchListener(EditText edit, ImageButton del) {
			this.edit = edit;
			this.del = del;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				del.setVisibility(edit.getText().length() > 0 ? View.VISIBLE : View.GONE);
			}
			// Returning false leaves the touch to the EditText, so cursor placement and the
			// keyboard still work.
			return false;
		}
	}
}
