/*
 * Turns any Serializable object into single-line Base64 text and back, so the preference stores
 * can keep objects as strings.
 */
package com.valrelia.android.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象与Base64文本（Java序列化）互转，用于存入SharedPreferences
 */
public class SerializeUtils {

	/** 失败时返回null */
	public static String serialize(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			// NO_WRAP keeps the text on one line, and decoding must use the same flag.
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			return null;
		}
	}

	/** 空串或失败时返回null */
	public static Object deSerialization(String str) {
		if (TextUtils.isEmpty(str))
			return null;
		try {
			// Any failure, such as a changed class or bad Base64, is logged and returns null,
			// which the stores read as nothing saved.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			return null;
		}
	}
}
