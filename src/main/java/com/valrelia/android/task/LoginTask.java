/*
 * Runs account and password login in the background through authApi.callLogin and stores the auth
 * or the failure details in the request bundle. When the call fails with a network or HTTP error,
 * it falls back to the locally cached user list. A cached user with the same name and password is
 * logged in from the cache while a LoginCheckedThread is started. Only when that check fails is
 * the network error reported.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.LoginCheckedThread;
import com.valrelia.android.callbacklistener.TaskCallBackListener;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserinfoCache;
import com.valrelia.android.model.UserinfoCacheModel;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * 登录任务
 */
public class LoginTask extends BaseTask {

    /**
     * 构造：登录任务
     *
     * @param context              activity上下文
     * @param taskCallBackListener 返回结果监听器
     * @param bundle               传递的请求内容
     * @see TaskCallBackListener
     */
    public LoginTask(Context context, TaskCallBackListener taskCallBackListener, Bundle bundle) {
        super(context, taskCallBackListener, bundle);
    }

    @Override
    protected Bundle doInBackground(String... parms) {
        String username = mBundle.getString("username");
        String pwd = mBundle.getString("pwd");
        String uid = mBundle.getString("uid");
        String accessKey = mBundle.getString("access_key");
        try {
            ValreLiaAuth auth = ValreLiaLoader.authApi.callLogin(mContext, username, pwd, uid, accessKey);
            mBundle.putInt(CODE, REQUEST_SUCCESS);
            mBundle.putParcelable("auth", auth);
        } catch (ValreLiaExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            int errorCode = e.mCode;
            String errorMsg = e.getMessage();
            // Code -1 keeps the exception's own message, while other codes use the mapped message.
            // The exception's access key is returned with the failure.
            if (errorCode != -1) {
                errorMsg = ValreLiaExceptionCode.getErrorMessage(errorCode);
            }
            setBundleFail(errorCode, errorMsg, e.getAccessKey());
        } catch (HttpException | IOException e) {
            // 网络失败时，用本地缓存的账号密码校验登录
            UserinfoCache userinfoCache = new UserinfoCacheModel(mContext).getUserinfoCache();
            LogUtils.d("userinfocache---", userinfoCache.mUserinfoList.toString());
            // The cache is looked up by username. An empty cache, an absent user or a different
            // password falls through to the network error below.
            if (userinfoCache.mUserinfoList.size() > 0) {
                UserParcelable userinfo = userinfoCache.mUserinfoList.get(username);

                if (userinfo != null && userinfo.password.equals(pwd)) {
                    // ThreadManager.threadDismiss() is called before mLoginCheckedThread is
                    // replaced with a new thread for the cached user, uid and access key, and that
                    // thread is then started.
                    ThreadManager.threadDismiss();
                    ThreadManager.mLoginCheckedThread = new LoginCheckedThread(mContext, userinfo, uid, accessKey);
                    ThreadManager.mLoginCheckedThread.start();
                    // The auth here is built from the cached user rather than from a server
                    // response, yet it is reported as REQUEST_SUCCESS exactly like an online
                    // login.
                    ValreLiaAuth auth = ValreLiaAuth.mergeMyUserinfoCacheWithUser(userinfo);
                    mBundle.putInt(CODE, REQUEST_SUCCESS);
                    mBundle.putParcelable("auth", auth);
                    return mBundle;
                }
            }
            LogUtils.printExceptionStackTrace(e);
            // Reached only when the offline fallback finds no match; it reports code 1 with the
            // check-network message.
            setBundleFail(1, mContext.getResources().getString(CalravikSDKR.string.valrelia_please_check_net));
        }
        return mBundle;
    }
}
