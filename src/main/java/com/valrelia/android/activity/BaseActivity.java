/*
 * Gives the SDK screens their shared plumbing. onCreate reads the caller's pid from the intent.
 * accountResult and cancelResult build the JSON a screen reports, and failureMessage turns an
 * exception into text to show. finishing puts that JSON in ValreLiaHelper.resultMap under the pid,
 * notifies the pid's lock object in lockMap and finishes. The result is stored before notifyAll,
 * so a thread woken by it finds the result already there.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.helper.ValreLiaHelper;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONObject;

/**
 * Base of the SDK screens: the slide animations, the image captcha and the result handed to the
 * caller identified by the "CallingPid" extra.
 */
public class BaseActivity extends Activity {

    Animation anim_to_left, anim_from_right;

    /**
     * 0 when the intent has no "CallingPid" extra; finishing then reports under key 0.
     */
    protected int mCallingPid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallingPid = getIntent().getIntExtra("CallingPid", 0);
    }

    /** Loads the server's image captcha off the main thread and shows it in the view. */
    protected void doGetCaptcha(final ImageView view) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Any of these failures leaves the view's current image as it is, because
                    // onPostExecute skips a null bitmap.
                    return ValreLiaLoader.authApi.callGetImageCaptcha(BaseActivity.this);
                } catch (ValreLiaExceptionCode | HttpException | IOException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(ValreLiaLoader.httpExecutorService, new Void[]{});
    }

    /** Result of a login or registration: result 1 and the account, every value as text. */
    protected JSONObject accountResult(String uid, String username, String nickname, String accessToken,
                                       String refreshToken, long expireIn, long lastLoginTime) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", 1);
            obj.put("uid", uid);
            obj.put("username", username);
            obj.put("nickname", nickname);
            obj.put("access_token", accessToken);
            obj.put("refresh_token", refreshToken);
            // The two times go in as strings, unlike result; for example, 3600 becomes "3600".
            obj.put("expire_times", String.valueOf(expireIn));
            obj.put("last_login_time", String.valueOf(lastLoginTime));
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return obj;
    }

    /**
     * The text shown for a failed request. A server code -1 keeps the exception's own message, any
     * other code is mapped to its stock message; HTTP and IO failures ask to check the network.
     */
    protected String failureMessage(Exception e) {
        LogUtils.printExceptionStackTrace(e);
        if (!(e instanceof ValreLiaExceptionCode)) {
            return getString(CalravikSDKR.string.valrelia_please_check_net);
        }
        ValreLiaExceptionCode code = (ValreLiaExceptionCode) e;
        // For example, mCode -1 shows getMessage(), while mCode -107 shows getErrorMessage(-107).
        return code.mCode == -1 ? code.getMessage() : ValreLiaExceptionCode.getErrorMessage(code.mCode);
    }

    /** Result of a cancelled flow: result -1 with the code and the text of the string resource. */
    protected JSONObject cancelResult(int errorCode, int msgRes) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", -1);
            // error_code goes in as a number; ValreLia.deliver reads error_code and error_msg for
            // onFailed.
            obj.put("error_msg", getString(msgRes));
            obj.put("error_code", errorCode);
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return obj;
    }

    /**
     * Stores the result for mCallingPid, wakes threads waiting on its lock object and finishes. If no
     * lock is registered, synchronizing on null throws, the catch absorbs it and the activity still
     * finishes.
     */
    protected void finishing(JSONObject msg) {
        // A null msg stores nothing but still wakes the waiter and finishes, so any earlier result
        // under the pid stays in place.
        if (msg != null) {
            ValreLiaHelper.resultMap.put(mCallingPid, msg.toString());
        }
        Integer lockObject = ValreLiaHelper.lockMap.get(mCallingPid);
        try {
            synchronized (lockObject) {
                lockObject.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
