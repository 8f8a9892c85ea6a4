/*
 * Paged order-history callback: success gets a Bundle, and failure gets a ValreLiaError with no
 * separate error path.
 */
package com.valrelia.android.callbacklistener;

import android.os.Bundle;

/**
 * One page of the user's orders: "orders" (a JSON array as a string) and "nextPageToken".
 */
public interface HistoryOrderCallbackListener {
	void onSuccess(Bundle bundle);

	void onFailed(ValreLiaError error);
}
