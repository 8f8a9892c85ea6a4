/*
 * Immutable pair of an error code and its message, passed to the listeners. Both fields are final
 * and set once in the constructor, and toString prints both for logging.
 */
package com.valrelia.android.callbacklistener;

/**
 * An error code and its message, as handed to the listeners.
 */
public class ValreLiaError {
	private final int mErrorCode;
	private final String mErrorMessage;

	public ValreLiaError(int errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	public String toString() {
		return "ValreLiaError{code=" + mErrorCode + ", message=" + mErrorMessage + "}";
	}
}
