/*
 * Processes incoming GCM intents on the IntentService worker thread. Only data messages with
 * non-empty extras are acted on: they are decoded into a GCMMessage and passed to
 * postNotification. That method decides from the message's force flag and the GCMUtil settings
 * whether to post a status-bar notification and whether to open the dialog activity. The
 * notification uses a picture style when an image can be downloaded from the message's URL and a
 * text style otherwise. The wakeful intent is completed at the end of every call.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginDefaults;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GCM Intentサービス.
 */
public class GCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";
	/**
	 * One fixed id, so each new push replaces the previous notification instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;

	public GCMIntentService() {
		super("GCMIntentService");
		Log.i(TAG, "GCMIntentService started.");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Bundle extras = intent.getExtras();
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		final String messageType = gcm.getMessageType(intent);

		Log.i(TAG, "GCMIntentService : " + messageType);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Send-error and deleted-messages types are received but not acted on.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				// Failures are logged rather than thrown, so control still reaches
				// completeWakefulIntent below.
				try {
					this.postNotification(extras);
				} catch (Exception e) {
					Log.e(TAG, "postNotification failed.", e);
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Remote Notificationが有効かチェックする.
	 */
	private boolean isNotificationEnable() {
		boolean ret = false;
		try {
			// Any exception from the setting lookup is treated as "disabled".
			ret = GCMUtil.getDisplayDialog(this.getApplicationContext());
		} catch (Exception e) {
			Log.w(TAG, "Remote Notification falg unknown.", e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Remote Notificationがダイアログ表示可能かチェックする.
	 */
	private boolean isDisplayDialog() {
		boolean ret = false;
		try {
			ret = this.isNotificationEnable();
			if (ret) {
				// A dialog is wanted only when notifications are enabled and GCMUtil reports that
				// the app is not running.
				ret = !GCMUtil.getAppRunning(this.getApplicationContext());
			} else {
				ret = false;
			}
		} catch (Exception e) {
			Log.w(TAG, "Remote Notification dialog unknown.", e);
			ret = false;
		}
		return ret;
	}

	private void postNotification(final Bundle extras) throws Exception {
		final GCMMessage message = GCMMessage.deserialize(extras);

		final boolean force = message.isForce();
		Log.i(TAG, "Remote Notification force: " + force);

		// Force skips both checks: force=false with the setting off posts nothing, while
		// force=true posts the notification and also opens the dialog.
		boolean enable = force || this.isNotificationEnable();
		Log.i(TAG, "Remote Notification enable: " + enable);

		if (enable) {
			// A failed notification does not stop the dialog step below.
			try {
				this.sendNotification(message.getMessage(), message.getTitle(), message.getUrl());
			} catch (Exception e) {
				Log.i(TAG, "Remote Notification schedule failed.", e);
			}

			enable = force || this.isDisplayDialog();
			Log.i(TAG, "Remote Notification display dialog: " + enable);
			if (enable) {
				final Intent dialogIntent = new Intent(this, AlertDialogActivity.class);
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				// The message travels in the intent extras, where the dialog's fragment reads it
				// again in onAttach.
				message.serialize(dialogIntent);
				// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so the
				// newest message is shown.
				final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				try {
					Log.i(TAG, "Remote Notification dialog: " + pendingIntent.toString());
					pendingIntent.send();
				} catch (Exception e) {
					Log.e(TAG, "Remote Notification dialog failed.", e);
				}
			}
		}
	}

	private void sendNotification(final String msg, final String title, final String url) {
		final NotificationManager mNM = (NotificationManager) this
				.getSystemService(Service.NOTIFICATION_SERVICE);
		// Tapping the notification opens MainActivity.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

		String show_title = title;
		if ((show_title == null) || "".equals(show_title)) {
			// An empty title falls back to the PluginDefaults title, as in the dialog.
			show_title = PluginDefaults.getInstance(this).getTitle();
		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(PluginDefaults.getInstance(this).getAppSmallIconRes())
				.setContentTitle(show_title)
				.setContentText(msg);

		Notification notification = null;

		// Minimum size each side may be halved down to when choosing the sample size.
		final int inputSizeW = 180;
		final int inputSizeH = 180;
		InputStream is = null;
		Bitmap bg = null;
		try {
			{
				final BitmapFactory.Options opt1 = new BitmapFactory.Options();
				opt1.inJustDecodeBounds = true;

				is = this.getHTTPConnectionInputStream(url);
				// The bounds-only pass reads just the dimensions and uses up the stream, so the
				// image is downloaded a second time for the real decode.
				BitmapFactory.decodeStream(is, null, opt1);

				int w_tmp = opt1.outWidth;
				int h_tmp = opt1.outHeight;
				int scale = 1;
				while (true) {
					// Halves while both halves stay at least 180; for 800x600, 400x300 passes,
					// then 200x150 fails on height, so scale is 2 and the image decodes near
					// 400x300.
					if (((w_tmp / 2) < inputSizeW) || ((h_tmp / 2) < inputSizeH)) {
						break;
					} else {
						w_tmp /= 2;
						h_tmp /= 2;
						scale *= 2;
					}
				}
				final BitmapFactory.Options opt2 = new BitmapFactory.Options();
				opt2.inJustDecodeBounds = false;
				opt2.inSampleSize = scale;
				Log.i(TAG, "sample size: " + scale);

				// A second connection replaces the consumed stream; an empty or unreachable URL
				// leaves is null, so a step in this block throws and the catch below sets bg to
				// null.
				is.close();
				is = this.getHTTPConnectionInputStream(url);
				bg = BitmapFactory.decodeStream(is, null, opt2);
			}
		} catch (Exception e) {
			bg = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// 何もしない
				}
			}
		}
		// With an image the notification shows it in BigPictureStyle with the app's large icon;
		// otherwise BigTextStyle shows the full message text.
		if (bg != null) {
			Log.i(TAG, "GCM image[" + bg.getWidth() + "," + bg.getHeight() + "]");

			builder.setContentIntent(contentIntent);
			notification = new NotificationCompat.BigPictureStyle(builder)
					.bigPicture(bg)
					.bigLargeIcon(PluginDefaults.getInstance(this).getAppLargeIconBitmap())
					.setBigContentTitle(show_title)
					.setSummaryText(msg)
					.build();
		} else {
			builder.setContentIntent(contentIntent);
			notification = new NotificationCompat.BigTextStyle(builder)
					.bigText(msg)
					.build();
		}

		Log.i(TAG, "Local Notification send: " + notification.toString() + " on " + NOTIFICATION_ID);
		mNM.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * HTTP接続時のストリームをGetする.
	 *
	 * @param strURL
	 *            URL
	 * @return InputStream
	 */
	private InputStream getHTTPConnectionInputStream(final String strURL) {
		// Returns null for a null or empty URL or any connection error; connect and read each time
		// out after 30 seconds, and redirects are followed.
		InputStream stream = null;
		try {
			if ((strURL != null) && !"".equals(strURL)) {
				final URL url = new URL(strURL);
				final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setInstanceFollowRedirects(true);
				stream = conn.getInputStream();
			}
		} catch (Exception e) {
			Log.w(TAG, "connect to background image failed: " + strURL, e);
		}
		return stream;
	}
}
