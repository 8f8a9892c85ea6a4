/*
 * Three-way result contract for account calls: success gets a Bundle, and both failure paths get a
 * ValreLiaError.
 */
package com.valrelia.android.callbacklistener;

import android.os.Bundle;

/**
 * Result of an account call: onSuccess with the result keys, onFailed with the SDK's error, onError
 * when the answer could not be read.
 */
public interface CallbackListener {
	void onSuccess(Bundle bundle);

	void onFailed(ValreLiaError error);

	void onError(ValreLiaError error);
}
