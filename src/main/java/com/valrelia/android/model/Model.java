/*
 * Base class for the stores: each subclass opens one SharedPreferences file by name and reads and
 * writes string values through get and put.
 */
package com.valrelia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 基于SharedPreferences的存储，每个action对应一个文件
 */
public class Model {
	private SharedPreferences mPreferences;

	/**
	 * @param action       存储文件名
	 * @param multiProcess 是否以多进程模式打开
	 */
	public Model(Context context, String action, boolean multiProcess) {
		mPreferences = context.getSharedPreferences(action, multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
	}

	protected String get(String key) {
		// A missing key gives null, which the subclasses pass to SerializeUtils.deSerialization to
		// mean that nothing is saved.
		return mPreferences.getString(key, null);
	}

	protected void put(String key, String value) {
		// commit writes synchronously, so the value is on disk when put returns.
		mPreferences.edit().putString(key, value).commit();
	}

	/** 清空本文件所有数据 */
	public void clear() {
		mPreferences.edit().clear().commit();
	}
}
