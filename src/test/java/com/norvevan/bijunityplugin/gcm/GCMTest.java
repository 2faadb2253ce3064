/*
 * Tests the push path from broadcast to what the user sees. push sends the GCM broadcast, checks
 * that the receiver started GCMIntentService while holding a wake lock, runs the service, checks
 * the lock was released, and returns the posted notification. servePng serves a picture over HTTP
 * for the big-picture case. The dialog tests open AlertDialogActivity from the intent the service
 * started. They cover the display_dialog preference, forceFlag and a background process, plus
 * pushes that post nothing.
 */
package com.norvevan.bijunityplugin.gcm;

import static com.norvevan.bijunityplugin.gcm.GCMIntentService.NOTIFICATION_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;

import com.norvevan.bijunityplugin.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
    /**
     * One server at a time. stopServer nulls it, so tearDown does no harm when a test started
     * none.
     */
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Serves a w x h PNG at /img.png as application/octet-stream (404 elsewhere); answers the server's base URL. */
    public static String servePng(int w, int h) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 makes the system pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Delivers a push as the system does: broadcast, receiver, then the service it started, under its wake lock. */
    private Notification push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come in name, value pairs: push("title", "Sale") puts title=Sale.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // The broadcast reaches the receiver only when the main looper runs. Afterwards the
        // service start has only been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The lock must be held between the receiver and the service and must be released by the
        // time handleIntent returns.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        assertFalse(lock.isHeld());
        // Null when the service posted nothing, which silencedOrNonMessagePushesPostNothing relies
        // on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
    }

    private Intent assertStarts(Class<?> cls) {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Compares class names, so null can stand on either side: assertStarts(null) passes only
        // when no activity was started.
        assertEquals(cls == null ? null : cls.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    private void setBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        // A cached rather than foreground importance makes GCMUtil.getAppRunning answer false for
        // the app's own process.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
    }

    @Test
    public void pushPostsABigPictureNotificationThatOpensMain() throws Exception {
        String base = servePng(800, 800);
        Notification n = push("title", "Sale", "message", "Hello", "url", base + "/img.png");

        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        // The 800x800 download arrives as a picture 200 pixels wide.
        assertEquals(200, picture.getWidth());
        // Nothing opens on arrival. MainActivity starts only once the content intent is sent.
        assertStarts(null);
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarts(MainActivity.class);
    }

    @Test
    public void withoutAnImageTheMessageIsBigTextUnderTheAppName() {
        Notification n = push("message", "Hello");
        // With no title extra, the app's label BIJUnityPlugin becomes the title.
        assertEquals("BIJUnityPlugin", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    private AlertDialog openDialog() {
        Robolectric.buildActivity(AlertDialogActivity.class,
                assertStarts(AlertDialogActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    @Test
    public void forcedOrBackgroundPushOpensTheDialogWhoseOkOpensMain() {
        // display_dialog is off, yet forceFlag true still posts the notification and opens the
        // dialog.
        app.getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().putBoolean("display_dialog", false).commit();
        assertNotNull(push("title", "Sale", "message", "Hello", "ok", "Go", "cancel", "Later", "forceFlag", "true"));
        AlertDialog dialog = openDialog();
        assertEquals("Sale", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        assertEquals("Go", button(dialog, AlertDialog.BUTTON_POSITIVE));
        assertEquals("Later", button(dialog, AlertDialog.BUTTON_NEGATIVE));
        Context host = dialog.getOwnerActivity();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarts(MainActivity.class);
        // A button press finishes the host activity.
        assertTrue(((AlertDialogActivity) host).isFinishing());

        // Clearing the preferences makes display_dialog default to true, so a background process
        // opens the dialog without forceFlag. The empty title and ok fall back to the app name and
        // OK, and the missing cancel falls back to Cancel.
        app.getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().clear().commit();
        setBackground();
        push("message", "Hello", "title", "", "ok", "");
        dialog = openDialog();
        assertEquals("BIJUnityPlugin", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", button(dialog, AlertDialog.BUTTON_POSITIVE));
        assertEquals("Cancel", button(dialog, AlertDialog.BUTTON_NEGATIVE));
        host = dialog.getOwnerActivity();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel closes the dialog without starting anything.
        assertStarts(null);
        assertTrue(((AlertDialogActivity) host).isFinishing());
    }

    @Test
    public void theDialogComesBackOnceWhenAndroidRecreatesItsActivity() {
        setBackground();
        push("title", "Sale", "message", "Hello");
        ActivityController<AlertDialogActivity> host =
                Robolectric.buildActivity(AlertDialogActivity.class, assertStarts(AlertDialogActivity.class)).setup();
        // recreate passes a saved state, so onCreate adds no second fragment. The restored one
        // shows the dialog again, and exactly one fragment exists.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sale", shadowOf(dialog).getTitle().toString());
        assertEquals(1, host.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void silencedOrNonMessagePushesPostNothing() {
        setBackground();
        // The deleted_messages and send_error message types post nothing, even when forced.
        assertNull(push("message_type", "deleted_messages", "message", "Hello", "forceFlag", "true"));
        assertNull(push("message_type", "send_error", "message", "Hello", "forceFlag", "true"));
        // With display_dialog off and no forceFlag, a background push posts no notification and
        // opens no dialog.
        app.getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().putBoolean("display_dialog", false).commit();
        assertNull(push("message", "Hello"));
        assertStarts(null);
    }
}
