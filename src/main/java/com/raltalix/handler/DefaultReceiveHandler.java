/*
 * Turns an incoming push intent into a status-bar notification, unless the user's "display_dialog"
 * preference in the "GCM" store is off. Intents without extras are handed to the base class, which
 * then shows an alert and posts a notification. Intents with extras get a random id, a base-class
 * builder whose tap opens AlertActivity, and an optional downloaded image. The image becomes a
 * big-picture style or a large icon.
 */
package com.raltalix.handler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltalix.view.AlertActivity;
import com.raltalix.view.DialogType;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class DefaultReceiveHandler extends BaseReceiveHandler {

    public DefaultReceiveHandler() {
        super();
    }

    public DefaultReceiveHandler(Callback callback) {
        this();
        setCallback(callback);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i("onReceive", "Called NotificationReceiveHandler");
        // Preference check comes first, so a disabled user gets neither alert nor notification.
        if (!isNotificationEnable(context)) {
            Log.i("onReceive", "Remote Notification is OFF.");
            return;
        }
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i("onReceive", "extras is null");
			/* extras == null */
            super.onReceive(context, intent);
            // show dialog from extras
            showAlert(context, intent);
            addNotification(context, intent);
        } else {
            Log.i("onReceive", extras.toString());
			/* extras != null */
            int id = 0;
            {
                // random notification id bounded by the last 9 digits of the current time
                final String currentTimeMillis = String.valueOf(System.currentTimeMillis());
                final int numberOfDigits = 8;
                // Keeps the trailing nine characters, e.g. "1712345678901" gives "345678901".
                final String time = currentTimeMillis.substring(currentTimeMillis.length() - (numberOfDigits + 1), currentTimeMillis.length());
                final Random r = new Random();
                // The bound is that parsed number, so the id falls in 0 to 345678900 here. The
                // same id serves as notification id and PendingIntent request code.
                id = r.nextInt(Integer.valueOf(time));
            }
			/* default notify & default launchPendingIntent */
            final NotificationCompat.Builder builder = super.defaultNotificationBuilder(
                    context,
                    extras,
                    defaultLaunchPendingIntent(id, context, intent.getExtras())
            );
            {
			    /* original settings */
                final String image_url = extras.getString("SMD_GRAPH_NOTIFICATION");
                // The image is optional; without the key the plain default notification is posted.
                if (image_url != null) {
                    Log.i("onReceive","image = " + image_url);
                    try {
                        URL url = new URL(image_url);
                        // Opens a network connection on the calling thread and assumes the content
                        // arrives as a raw stream.
                        InputStream istream = (InputStream) url.getContent();
                        Bitmap iBmp = BitmapFactory.decodeStream(istream);
                        String type = extras.getString("Type");
                        String BigPict = "BigPict";
                        // Only the exact type "BigPict" gets the expanded picture, with the
                        // "message" extra as its summary text.
                        if ((type != null) && (BigPict.equals(type))) {
                            NotificationCompat.BigPictureStyle bigPicStyle =  new NotificationCompat.BigPictureStyle(builder);
                            builder.setStyle(bigPicStyle.bigPicture(iBmp));
                            String bigText = extras.getString("message");
                            builder.setStyle(bigPicStyle.setSummaryText(bigText));
                        } else {
                            builder.setLargeIcon(iBmp);
                        }
                        istream.close();
                    } catch (Exception ex) {
                        // A failed download or decode is logged only; the notification is still
                        // posted without the image.
                        Log.i("onReceive","Catch Exception = " + ex);
                    }
                }
            }

			/* build & add notification */
            super.addNotification(context, id, builder.build());
        }
    }

    /**
     * Builds the tap action that opens AlertActivity with every push extra and a dialog type of
     * none.
     */
    private PendingIntent defaultLaunchPendingIntent(int id, final Context context, final Bundle extras) {

        final Intent launchIntent = new Intent(context, AlertActivity.class);
        launchIntent.putExtras(extras);
        launchIntent.putExtra("dialogType", DialogType.none.toString());
        // NEW_TASK is needed because the activity is started from a non-activity context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(
                context,
                id,
                launchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );
    }

    private boolean isNotificationEnable(Context context) {
        boolean flag;
        try {
            SharedPreferences preferences = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
            // A missing key counts as enabled, so notifications show until the preference is set
            // false.
            flag = preferences.getBoolean("display_dialog", true);
        } catch (Exception e) {
            Log.w("isNotificationEnable", "Remote Notification falg unknown.", e);
            // An unreadable preference store is treated as disabled.
            flag = false;
        }
        return flag;
    }
}
