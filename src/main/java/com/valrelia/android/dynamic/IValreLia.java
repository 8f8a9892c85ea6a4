/*
 * Declares what a dynamically provided implementation must offer. The account actions, from
 * register to destroyUser, report through a CallbackListener, and createRole takes a role id and
 * name. Payment goes through pay with its order details and an OrderCallbackListener, exit takes
 * an ExitCallbackListener, and account events go to a listener set separately.
 */
package com.valrelia.android.dynamic;

import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;

public interface IValreLia {
    void register(CallbackListener callbackListener);
    void login(CallbackListener callbackListener);
    void isLogin(CallbackListener callbackListener);
    void logout(CallbackListener callbackListener);
    void getUserInfo(CallbackListener callbackListener);
    void destroyUser(CallbackListener callbackListener);
    void createRole(String roleId, String roleName);
    /**
     * Count and price are ints, and the remaining order, product and role fields plus ext1 and
     * ext2 are strings.
     */
    void pay(String out_trade_no,String product_id,String product_name,String product_desc,int count,int price,String rid,String rname,String rgender,String gid,String uid,String ext1,String ext2,OrderCallbackListener orderCallbackListener);
    void exit(ExitCallbackListener exitCallbackListener);
    void setAccountListener(AccountCallBackListener accountCallBackListener);
}
