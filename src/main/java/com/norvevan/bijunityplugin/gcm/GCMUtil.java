package com.norvevan.bijunityplugin.gcm;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * The push settings and the app's state that GCMIntentService reads.
 */
public class GCMUtil {
    /**
     * @return the "display_dialog" setting of the "GCM" preferences, true when unset.
     */
    public static boolean getDisplayDialog(final Context context) {
        return context.getSharedPreferences("GCM", Context.MODE_PRIVATE).getBoolean("display_dialog", true);
    }

    /**
     * @return true when the app's process is in the foreground.
     */
    public static boolean getAppRunning(final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if ((process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        && context.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
