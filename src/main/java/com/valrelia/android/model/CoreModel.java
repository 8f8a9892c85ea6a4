/*
 * Static fields shared across the whole process, each null until something assigns it.
 */
package com.valrelia.android.model;

/**
 * 当前应用的配置
 */
public class CoreModel {
	public static String appId;
	public static String channel;
	public static String serverId;
	public static String merchantId;
	public static String key;
	public static String appKey;
	public static String role;
	public static String appsflyer_dev_key;
}
