/*
 * Holds the single static LoginCheckedThread reference so any code can stop it.
 */
package com.valrelia.android.task;

import com.valrelia.android.api.LoginCheckedThread;

/**
 * 后台线程管理
 */
public class ThreadManager {
    /** 离线登录后校验帐户的线程 */
    public static LoginCheckedThread mLoginCheckedThread;

    /** 中断并清除校验线程 */
    public static void threadDismiss() {
        if (mLoginCheckedThread != null) {
            mLoginCheckedThread.interrupt();
            // Clearing the field makes later calls skip the interrupt until a new thread is
            // stored.
            mLoginCheckedThread = null;
        }
    }
}
