/*
 * Sends a request to revert the account for an access key and reports the outcome with toasts.
 * revertUser shows a progress dialog and runs callRevertUser on
 * ValreLiaLoader.httpExecutorService. Back on the main thread, it closes the dialog, shows the
 * result and calls back. Errors are reported from the background thread by posting toasts to the
 * main looper. In that case the task returns null, so onPostExecute shows no second toast.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.valrelia.android.ValreLiaLoader;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.model.RevertUserEntity;
import com.valrelia.android.utils.DialogUtil;
import com.valrelia.android.utils.CalravikSDKR;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ToastUtil;

import java.io.IOException;

import org.apache.http.HttpException;

public class RevertTask {
    private static final String TAG = "RevertTask";

    /**
     * Called once after every attempt, whether it succeeded or failed, after the progress dialog
     * has been dismissed.
     */
    public interface RevertCallBack {
        void onFinish();
    }

    public void revertUser(Context context, String accessKey, RevertCallBack callBack) {
        DialogUtil.showProgress(context, null, CalravikSDKR.string.valrelia_loading, true, false);
        new AsyncTask<Void, String, RevertUserEntity>() {

            @Override
            protected RevertUserEntity doInBackground(Void... params) {
                try {
                    RevertUserEntity result = ValreLiaLoader.authApi.callRevertUser(context, accessKey);
                    LogUtils.d(TAG, result.toString());
                    return result;
                } catch (ValreLiaExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                    int errorCode = e.mCode;
                    String errorMsg = e.getMessage();
                    // Code -1 keeps the exception message, while other codes use the mapped
                    // message.
                    if (errorCode != -1) {
                        errorMsg = ValreLiaExceptionCode.getErrorMessage(errorCode);
                    }
                    LogUtils.e(TAG, errorMsg);
                    showResultToast(context, errorMsg);
                } catch (HttpException | IOException e) {
                    e.printStackTrace();
                    String errorMsg = context.getResources().getString(CalravikSDKR.string.valrelia_please_check_net);
                    showResultToast(context, errorMsg);
                }
                // Reached after any error, which has already been toasted; null tells
                // onPostExecute to skip its own toast.
                return null;
            }

            @Override
            protected void onPostExecute(RevertUserEntity revertUserEntity) {
                DialogUtil.dismissDialog();
                if (revertUserEntity != null) {
                    // A success shows the fixed revoke-success string, while a response that is
                    // not a success shows the server's message.
                    if (revertUserEntity.isSuccess()) {
                        showResultToast(context, context.getString(CalravikSDKR.string.bsgamesdk_revoke_account_success));
                    } else {
                        showResultToast(context, revertUserEntity.getMessage());
                    }
                }
                if (callBack != null) {
                    callBack.onFinish();
                }
            }
        }.executeOnExecutor(ValreLiaLoader.httpExecutorService, new Void[]{});
    }

    private void showResultToast(final Context context, final String message) {
        // Posting to the main looper lets this be called from doInBackground, which runs off the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showCustomToast(context, message);
            }
        });
    }
}
