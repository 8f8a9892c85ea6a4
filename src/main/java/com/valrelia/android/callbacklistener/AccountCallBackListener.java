/*
 * Single callback for reacting when the current login stops being valid.
 */
package com.valrelia.android.callbacklistener;

/**
 * Told when the logged-in account is no longer accepted by the server.
 */
public interface AccountCallBackListener {
	void onAccountInvalid();
}
