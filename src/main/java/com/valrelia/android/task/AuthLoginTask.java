/*
 * Runs the authorized login in the background. It reads channel, Google and Apple credentials from
 * the request bundle and calls authApi.callGetMyInfo. It then writes either the resulting auth or
 * a failure code and message back into the same bundle, which BaseTask hands to the listener.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.Bundle;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.callbacklistener.TaskCallBackListener;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * 授权no-sdk登录任务
 */
public class AuthLoginTask extends BaseTask {

    /**
     * 构造：授权no-sdk登录任务
     */
    public AuthLoginTask(Context context, TaskCallBackListener taskCallBackListener, Bundle bundle) {
        super(context, taskCallBackListener, bundle);
    }

    @Override
    protected Bundle doInBackground(String... parms) {
        String channelUserId = mBundle.getString("channel_user_id");
        String accessKey = mBundle.getString("access_key");
        // Missing keys come back as null for strings and 0 for channel_type, while apple_type
        // falls back to 2 when absent.
        int channelType = mBundle.getInt("channel_type");
        String googleCode = mBundle.getString("google_code");
        String googleRefreshKey = mBundle.getString("refresh_token");
        String appleCode = mBundle.getString("apple_auth_code");
        int appleType = mBundle.getInt("apple_type", 2);



        // A missing access key is passed on as an empty string rather than null.
        if (accessKey == null) {
            accessKey = "";
        }
        try {

            ValreLiaAuth auth = ValreLiaLoader.authApi.callGetMyInfo(mContext, channelUserId, accessKey, googleCode, googleRefreshKey, channelType, appleCode, appleType, null);


            mBundle.putInt(CODE, REQUEST_SUCCESS);
            mBundle.putParcelable("auth", auth);

        } catch (ValreLiaExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            int errorCode = e.mCode;
            String errorMsg = e.getMessage();
            // Code -1 keeps the exception's own message, while any other code is replaced by the
            // message mapped for that code. The access key carried by the exception is stored with
            // the failure.
            if (errorCode != -1) {
                errorMsg = ValreLiaExceptionCode.getErrorMessage(errorCode);
            }
            setBundleFail(errorCode, errorMsg, e.getAccessKey());
        } catch (IOException | HttpException e) {
            LogUtils.printExceptionStackTrace(e);
            // Network and HTTP failures report code 1 with the check-network string.
            setBundleFail(1, mContext.getResources().getString(CalravikSDKR.string.valrelia_please_check_net));
        }

        return mBundle;
    }

}
