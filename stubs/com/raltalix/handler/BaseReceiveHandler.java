/*
 * onReceive forwards each push to the callback given to setCallback, and does nothing when none is
 * set; the protected helpers start AlertActivity with the push's extras and dialog type alert, or
 * post notification id 0 showing the extras' "message".
 */
package com.raltalix.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.raltalix.view.AlertActivity;
import com.raltalix.view.DialogType;

/**
 * Stand-in for the com.raltalix push SDK's receive handler, whose receiver calls onReceive with
 * each push: it hands the push to the callback and posts the SDK's default notification.
 */
public class BaseReceiveHandler {
    public interface Callback {
        void onReceive(Context context, Intent intent);
    }

    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void onReceive(Context context, Intent intent) {
        if (mCallback != null) {
            mCallback.onReceive(context, intent);
        }
    }

    protected void showAlert(Context context, Intent intent) {
        Intent alert = new Intent(context, AlertActivity.class);
        if (intent.getExtras() != null) {
            alert.putExtras(intent.getExtras());
        }
        alert.putExtra("dialogType", DialogType.alert.toString());
        alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alert);
    }

    protected void addNotification(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, 0);
        addNotification(context, 0, defaultNotificationBuilder(context, intent.getExtras(), contentIntent).build());
    }

    protected NotificationCompat.Builder defaultNotificationBuilder(Context context, Bundle extras, PendingIntent contentIntent) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(extras == null ? null : extras.getString("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    protected void addNotification(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
