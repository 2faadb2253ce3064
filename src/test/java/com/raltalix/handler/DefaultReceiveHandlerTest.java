/*
 * Robolectric tests feed push intents to DefaultReceiveHandler.onReceive and check three things:
 * the notification posted, the activities started on the application, and AlertActivity's
 * behaviour. receive clears earlier notifications and asserts that each push posts at most one.
 * The "GCM" preference "display_dialog" and the "Type" and "SMD_GRAPH_NOTIFICATION" extras select
 * the case. GCMTest serves the image, and tearDown stops its server after every test.
 */
package com.raltalix.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.gcm.GCMTest;
import com.raltalix.view.AlertActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultReceiveHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        // Stops the image server started by GCMTest.servePng.
        GCMTest.stopServer();
    }

    /** Hands the push to the handler as the SDK's receiver does; answers the one notification posted, or null. */
    private Notification receive(Intent push) {
        // Cancelling first means getAllNotifications shows only this push's notification.
        nm.cancelAll();
        new DefaultReceiveHandler().onReceive(app, push);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // A push may post nothing (returned as null) or one notification, never more.
        assertTrue(posted.size() <= 1);
        return posted.isEmpty() ? null : posted.get(0);
    }

    private Intent nextStarted(Class<?> cls) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void pushPostsTheAppNotificationWhoseTapOpensTheAppThroughAlertActivity() throws Exception {
        Notification n = receive(new Intent().putExtra("message", "Hello"));
        // The small icon is the application's own icon, the title is "BIJUnityPlugin", and the
        // text is the message.
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals("BIJUnityPlugin", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the tap intent and idling the main looper lets the started activity be recorded.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent alert = nextStarted(AlertActivity.class);
        // A plain message push opens AlertActivity with dialogType "none".
        assertEquals("none", alert.getStringExtra("dialogType"));
        // Creating AlertActivity is enough for it to start MainActivity and finish itself.
        Activity activity = Robolectric.buildActivity(AlertActivity.class, alert).create().get();
        nextStarted(MainActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void graphicIsBigPictureForBigPictElseLargeIconAndABadUrlKeepsThePlainNotification() throws Exception {
        // servePng returns a base URL that serves a 64×48 PNG at /img.png.
        String base = GCMTest.servePng(64, 48);
        Intent push = new Intent().putExtra("message", "Hello").putExtra("SMD_GRAPH_NOTIFICATION", base + "/img.png");

        // Copying the push lets each case add its own Type over the same extras.
        Notification n = receive(new Intent(push).putExtra("Type", "BigPict"));
        // For "BigPict" the picture is the 64-wide image, and the message moves to the summary
        // with no large icon.
        assertEquals(64, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNull(n.getLargeIcon());

        // For any other Type shown here, the image becomes the large icon and no big picture is
        // set.
        n = receive(new Intent(push).putExtra("Type", "Text"));
        assertNotNull(n.getLargeIcon());
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));

        // A URL with no image behind it still posts the plain notification, with neither graphic.
        n = receive(new Intent(push).putExtra("Type", "BigPict").putExtra("SMD_GRAPH_NOTIFICATION", base + "/none"));
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.getLargeIcon());
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void offPostsNothingAndNoExtrasShowsTheAlertAndPosts() {
        // With display_dialog false, the push posts nothing and starts nothing.
        app.getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().putBoolean("display_dialog", false).commit();
        assertNull(receive(new Intent().putExtra("message", "Hello")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // After the preference is cleared, even a push without extras posts a notification and
        // starts AlertActivity.
        app.getSharedPreferences("GCM", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotNull(receive(new Intent()));
        Intent alert = nextStarted(AlertActivity.class);
        // setup drives the activity through its lifecycle so that the dialog it builds is showing,
        // titled "BIJUnityPlugin".
        Robolectric.buildActivity(AlertActivity.class, alert).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("BIJUnityPlugin", shadowOf(dialog).getTitle().toString());
    }
}
