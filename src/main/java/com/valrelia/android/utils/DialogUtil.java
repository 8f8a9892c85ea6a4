/*
 * Keeps at most one ProgressDialog in a static field. Every show and dismiss is routed to the main
 * thread, the only thread that touches the field.
 */
package com.valrelia.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 进度框，同一时间只有一个；可在任意线程调用
 */
public class DialogUtil {
	private static ProgressDialog mProgressDialog;

	public static void showProgress(final Context context, final CharSequence title, final int msgRes, final boolean indeterminate, final boolean cancelable) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Closes any earlier dialog first, so only the newest one remains.
				dismiss();
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setTitle(title);
				mProgressDialog.setMessage(context.getString(msgRes));
				mProgressDialog.setIndeterminate(indeterminate);
				mProgressDialog.setCancelable(cancelable);
				mProgressDialog.show();
			}
		});
	}

	public static void dismissDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	private static void dismiss() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Cleared even when the dialog is not showing, so a later dismiss does nothing.
		mProgressDialog = null;
	}

	private static void runOnMain(Runnable r) {
		// Runs at once on the main thread and otherwise posts, so a call from a worker thread
		// takes effect later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
