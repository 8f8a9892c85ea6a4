/*
 * Base for request tasks running on AsyncTask. A subclass's doInBackground reads its inputs from
 * mBundle, writes the outcome into that same bundle and returns it. The main-thread callbacks then
 * turn that bundle into listener calls: onStart before the work, and onSuccess or onFailed
 * followed by onFinish after it. Subclasses mark failure through setBundleFail.
 */
package com.valrelia.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valrelia.android.callbacklistener.TaskCallBackListener;
import com.valrelia.android.utils.ToastUtil;

/**
 * 基类，约束并实现命令模式的请求框架。
 * 通过AsyncTask来执行任务，返回结果通过TaskCallBackListener监听器来实现。
 * 在执行任务时，传入的参数以bundle的形式传递，返回结果也是以bundle的形式传递。
 *
 * @see TaskCallBackListener
 */
public abstract class BaseTask extends AsyncTask<String, String, Bundle> {

    /**
     * 请求失败
     */
    public static final int REQUEST_FAIL = 0;
    /**
     * 请求成功
     */
    public static final int REQUEST_SUCCESS = 1;

    /**
     * Bundle key that holds REQUEST_FAIL or REQUEST_SUCCESS.
     */
    public static final String CODE = "code";


    protected Context mContext;
    protected TaskCallBackListener mTaskCallBackListener;
    protected Bundle mBundle;

    /**
     * 构造：命令模式基类
     *
     * @param context              activity上下文
     * @param taskCallBackListener 返回结果监听器
     * @param bundle               传递的请求内容
     * @see TaskCallBackListener
     */
    public BaseTask(Context context, TaskCallBackListener taskCallBackListener, Bundle bundle) {
        super();
        mContext = context;
        mTaskCallBackListener = taskCallBackListener;
        mBundle = bundle;
    }

    @Override
    protected void onPreExecute() {
        if (mTaskCallBackListener != null)
            mTaskCallBackListener.onStart();
    }

    @Override
    protected void onProgressUpdate(String... parms) {
        // Only the first progress string is shown, as a long toast.
        if (parms == null) {
            return;
        }
        ToastUtil.showCustomToastLong(mContext, parms[0]);
    }


    @Override
    protected void onPostExecute(Bundle result) {
        // A bundle with no code reads as 0, which is REQUEST_FAIL, so a subclass that sets nothing
        // is reported as failed. Any other value skips both onSuccess and onFailed.
        switch (result.getInt(CODE)) {
            case REQUEST_FAIL:
                if (mTaskCallBackListener != null)
                    mTaskCallBackListener.onFailed(result);
                break;
            case REQUEST_SUCCESS:
                if (mTaskCallBackListener != null)
                    mTaskCallBackListener.onSuccess(result);
                break;
            default:
                break;
        }
        // onFinish runs after either outcome and also for an unknown code.
        if (mTaskCallBackListener != null)
            mTaskCallBackListener.onFinish();

    }

    /**
     * 在子任务中设置出错失败的状态
     */
    public void setBundleFail(int code, String msg, String accessKey) {
        mBundle.putInt(CODE, REQUEST_FAIL);
        mBundle.putInt("e_code", code);
        mBundle.putString("message", msg);
        // The access key is stored alongside the error code and message, so the failure bundle can
        // carry one back to the listener.
        mBundle.putString("access_key", accessKey);
    }

    /**
     * 在子任务中设置出错失败的状态
     */
    public void setBundleFail(int code, String msg) {
        mBundle.putInt(CODE, REQUEST_FAIL);
        mBundle.putInt("e_code", code);
        mBundle.putString("message", msg);
    }
}
