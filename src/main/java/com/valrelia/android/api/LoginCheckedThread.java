/*
 * Repeats a login call for the cached user on its own thread, every sRetryInterval milliseconds,
 * up to 120 times; at 5000 ms that is at least ten minutes. A normal answer ends the thread. A
 * ValreLiaExceptionCode means the server answered with a non-zero code: the user is logged out and
 * onAccountInvalid is called on the ValreLia instance if one exists. Network and HTTP errors only
 * lead to another try. An interrupt stops the checks without logging out.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.ValreLia;
import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * After an offline login from the credential cache, keeps checking the login with the server:
 * stops once it is accepted; when the server rejects it, logs the user out and reports the
 * account as invalid.
 */
public class LoginCheckedThread extends Thread {

    private static final String TAG = "LoginCheckedThread";

    /** Pause between two checks, in ms. */
    public static long sRetryInterval = 5000;
    /** Checks before giving up while the server cannot be reached. */
    private static final int sMaxTries = 120;

    private final Context mContext;
    private final UserParcelable mUserinfo;
    private final String mUid;
    private final String mAccessKey;

    public LoginCheckedThread(Context context, UserParcelable userinfo, String uid, String accessKey) {
        // Keeps the application context, since the thread can outlive the activity that started
        // it.
        mContext = context.getApplicationContext();
        mUserinfo = userinfo;
        mUid = uid;
        mAccessKey = accessKey;
    }

    @Override
    public void run() {
        for (int i = 0; i < sMaxTries && !isInterrupted(); i++) {
            try {
                ValreLiaLoader.authApi.callLogin(mContext, mUserinfo.username, mUserinfo.password, mUid, mAccessKey);
                LogUtils.d(TAG, "login confirmed by the server");
                return;
            } catch (ValreLiaExceptionCode e) {
                // An interrupt during the call means the check was cancelled, so a rejection that
                // arrives then does not log the user out.
                if (isInterrupted()) {
                    return;
                }
                LogUtils.e(TAG, "login rejected: " + e.mCode + " " + e.getMessage());
                // The user is logged out before onAccountInvalid runs, so the listener already
                // sees the logged-out state.
                ValreLiaLoader.utils.loginoutUser(mContext);
                ValreLia valreLia = ValreLia.getInstance();
                if (valreLia != null) {
                    valreLia.onAccountInvalid();
                }
                return;
            } catch (HttpException | IOException e) {
                LogUtils.d(TAG, "server not reachable: " + e);
            }
            try {
                Thread.sleep(sRetryInterval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
