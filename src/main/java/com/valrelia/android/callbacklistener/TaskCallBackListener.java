/*
 * Four hooks for a BaseTask run, where success and failure each receive a Bundle.
 */
package com.valrelia.android.callbacklistener;

import android.os.Bundle;

/**
 * Steps of a BaseTask, all called on the main thread.
 */
public interface TaskCallBackListener {
	void onStart();

	void onSuccess(Bundle bundle);

	void onFailed(Bundle bundle);

	void onFinish();
}
