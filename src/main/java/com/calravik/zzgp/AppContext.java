/*
 * Keeps a static reference to the application and installs a process-wide handler for uncaught
 * exceptions. On any crash, the handler relaunches MainActivity in a new task and then kills the
 * current process.
 */
package com.calravik.zzgp;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

public class AppContext extends Application {

    private static final String TAG = "AppContext";
    public static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the handler is installed, because restartApp reaches the context only through
        // instance.
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(restartHandler);
    }

    /**
     * 报错重启代码
     */
    public Thread.UncaughtExceptionHandler restartHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.d(TAG, "发生异常  restartapp");
            restartApp();//发生崩溃异常时,重启应用
        }
    };


    public void restartApp() {
        Intent intent = new Intent(instance, MainActivity.class);
        // NEW_TASK is needed here because the launch comes from the application context, not from
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);

        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
