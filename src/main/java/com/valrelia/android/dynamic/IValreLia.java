package com.valrelia.android.dynamic;

import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;

/**
 * The calls return nothing. Results reach the caller only through the listener passed in, or the
 * one set by setAccountListener.
 */
public interface IValreLia {
    void register(CallbackListener callbackListener);
    void login(CallbackListener callbackListener);
    void isLogin(CallbackListener callbackListener);
    void logout(CallbackListener callbackListener);
    void getUserInfo(CallbackListener callbackListener);
    void destroyUser(CallbackListener callbackListener);
    void createRole(String s, String s1);
    /**
     * The purchase outcome is delivered to orderCallbackListener.
     */
    void pay(String goodsId,String goodsName,String price,String cpHint,int min,int max,String gameCode,String gameName,String userId,String userName,String roleLevel,String serverCode,String serverName,OrderCallbackListener orderCallbackListener);
    void exit(ExitCallbackListener exitCallbackListener);
    void setAccountListener(AccountCallBackListener accountCallBackListener);
}
