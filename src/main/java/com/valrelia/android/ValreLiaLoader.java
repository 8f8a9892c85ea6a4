/*
 * Static, process-wide instances that every class reaches directly. The cached thread pool makes a
 * new thread whenever all existing ones are busy, so blocking screen calls and plain requests
 * never queue behind one another.
 */
package com.valrelia.android;

import com.valrelia.android.api.CalravikAuthApi;
import com.valrelia.android.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared parts: the server client, the login utilities and the executor that runs
 * requests and the blocking screen calls.
 */
public class ValreLiaLoader {
	public static CalravikAuthApi authApi = new CalravikAuthApi();
	public static Utils utils = new Utils();
	public static ExecutorService httpExecutorService = Executors.newCachedThreadPool();
}
