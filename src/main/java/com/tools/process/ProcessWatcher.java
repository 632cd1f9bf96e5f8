/*
 * Decides whether the running process is the app's main one. It finds its own pid among the
 * running app processes and compares that process's name with the package name, which install
 * records. Without install, the context's package name is used instead.
 */
package com.tools.process;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

/**
 * Tells a helper process of the app from the app's own process.
 */
public class ProcessWatcher {
    private static String appProcessName = null;

    public static void install(Application application) {
        appProcessName = application.getPackageName();
    }

    public static boolean isInHelperProcess(Context context) {
        String ownName = appProcessName != null ? appProcessName : context.getPackageName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return !ownName.equals(info.processName);
                }
            }
        }
        // Counts as the main process when there is no ActivityManager, no process list, or no
        // entry for this pid.
        return false;
    }
}
