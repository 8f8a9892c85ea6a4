package com.calravik.android;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class ValreLiaCallBack {
	
	// Unity3D Target Sender.
	public static final String Target_Camera = "Main Camera";
	// Unity3D Callback Function
	public static final String OnValreLiaCallback = "OnValreLiaCallback";

	public static final String CALLBACKTYPE_Init              = "Init";
	public static final String CALLBACKTYPE_IsLogin                  = "IsLogin";
	public static final String CALLBACKTYPE_GetUserInfo              = "GetUserInfo";
	public static final String CALLBACKTYPE_Login                    = "Login";
	public static final String CALLBACKTYPE_Register                 = "Register";
	public static final String CALLBACKTYPE_Pay                      = "Pay";
	public static final String CALLBACKTYPE_Logout                   = "Logout";
	public static final String CALLBACKTYPE_QueryHistoryOrders       = "QueryHistoryOrders";
	public static final String CALLBACKTYPE_AccountInvalid           = "AccountInvalid";
	public static final String CALLBACKTYPE_UserCenter               = "UserCenter";
	public static final String CALLBACKTYPE_DestoryUser              = "DestroyUser";
	
	/**
	 * 10010 marks success; failures carry the SDK's own error code instead.
	 */
	public static final int StatusCode_Success = 10010;
	
	private static final String TAG = "Unity3DCallback";
	/**
	 * Send Message To UNITY3D
	 * @param message
	 */
	public static void unity3dSendMessage(String message) {
		// message data may carry access tokens, so only its length is logged
		Log.d(TAG, "send message to Unity3D, message length =" + message.length());
		// Delivery is by name lookup, so the Unity scene must keep a GameObject called "Main
		// Camera" with a method named OnValreLiaCallback.
		UnityPlayer.UnitySendMessage(Target_Camera, OnValreLiaCallback, message);
	}
	
	/**
	 * Wraps the value as {"callbackType", "code", "data"}. Any Throwable, including one from the
	 * Unity send, is logged here and never reaches the SDK listener that called in.
	 */
	public static void callback(String callbackType, int statusCode, Object value) {
		Log.d(TAG, "send message to Unity3D, callbackType =" + callbackType);
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("callbackType",callbackType );
			jsonData.put("code", statusCode);
			jsonData.put("data", value);
			unity3dSendMessage(jsonData.toString());
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			Log.e(TAG, throwable.getMessage(), throwable);
		}
	}

	/**
	 * Sends the string unchanged, without the envelope.
	 */
	public static void callback(String message) {
		unity3dSendMessage(message);
	}
}
