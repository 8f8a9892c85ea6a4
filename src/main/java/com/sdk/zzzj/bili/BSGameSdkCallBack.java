package com.sdk.zzzj.bili;

import com.calravik.android.ValreLiaCallBack;

/**
 * The Unity callback of the BS bridge: the same envelope and target as ValreLiaCallBack.
 */
public class BSGameSdkCallBack extends ValreLiaCallBack {
}
