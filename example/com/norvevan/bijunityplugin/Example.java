/*
 * Runs the whole plugin stack end to end under Robolectric. It first registers a user with the API
 * server and gives the device Instagram, Play services and a Google account. Then it launches
 * MainActivity through create, start and resume, and calls the Instagram, Twitter and Play Games
 * plugins as game scripts would. Screens that other apps would answer are answered with injected
 * activity results, and await steps the main looper until a matching Unity message has been
 * logged. Last, it delivers two pushes, one through the GCM broadcast and its intent service and
 * one through DefaultReceiveHandler, and prints the notifications each one posts.
 */
package com.norvevan.bijunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.norvevan.bijunityplugin.gcm.GCMIntentService;
import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.InstagramPlugin;
import com.norvevan.bijunityplugin.social.TwitterPlugin;
import com.raltalix.handler.DefaultReceiveHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import standin.ApiServer;

/**
 * Starts the game's activity as Android would, then plays the game scripts' part (calls to the plugins) and the
 * other apps' and services' part (activity results, pushes), printing every message that Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Index of the next Unity log entry to print. It only grows, so every await prints each
     * message once and in order. A matching message already printed by an earlier await does not
     * count for a later one.
     */
    private int printed = 0;

    @Test
    public void run() throws Exception {
        // The local stand-in of Twitter's and Google's APIs, and the device: Instagram, Play services, an account.
        ApiServer.start();
        // The id and name match the user_id and screen_name extras of the authorize result given
        // back to the Twitter plugin below.
        ApiServer.addUser(42L, "moonfan");
        Application app = RuntimeEnvironment.getApplication();
        // Both packages are installed before MainActivity starts, because its onCreate runs
        // checkPlayServices, which shows a dialog when the Play services package is missing.
        install(app, "com.instagram.android");
        install(app, "com.google.android.gms");
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        System.out.println("MainActivity started");

        String image = writePng(app, 1024, 768);
        InstagramPlugin instagram = BaseActivity.getInstagramPlugin();
        instagram.setup("SocialManager", "", "", false);
        // preview's own return value is printed next to the activity it started, or null when it
        // started none.
        System.out.println("Instagram preview: " + instagram.preview("Drops", "My best score!", "", image, "image/png")
                + " -> " + shadowOf(main).getNextStartedActivity());

        TwitterPlugin twitter = BaseActivity.getTwitterPlugin();
        twitter.setup("SocialManager", "consumer-key", "consumer-secret", "user-1", "player");
        twitter.login();
        // login opens an authorize screen for a result. The test plays that screen by handing a
        // result to the same intent, carrying the user and token extras.
        Intent authorize = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(authorize, Activity.RESULT_OK, new Intent().putExtra("user_id", 42L)
                .putExtra("screen_name", "moonfan").putExtra("tk", "token").putExtra("ts", "token-secret"));
        await("_PluginCB_onLogin");
        twitter.loadUserWithID("");
        await("_PluginCB_onLoadUser");
        twitter.tweetDirect("Drops", "My best score!", "", image, "image/png");
        await("_PluginCB_onTweet");

        GooglePlayGameServicesPlugin games = BaseActivity.getGooglePlayGameServicesPlugin();
        // With auto connect off, nothing happens until authenticate. The account added above lets
        // sign-in finish without an account chooser.
        games.setup("SocialManager", "", false);
        games.authenticate();
        await("_PluginCB_onSignIn");
        games.loadPlayer("");
        await("_PluginCB_onLoadPlayer");
        // unlockAchievement answers at once with a boolean, so nothing is awaited.
        System.out.println("unlockAchievement: " + games.unlockAchievement("first_drop"));

        // A GCM push, as Google Play services delivers it, then the service the receiver started.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "New stage").putExtra("message", "Stage 12 is open!"));
        // The broadcast is delivered only once the main looper runs. The receiver then only
        // records a started service, which is built and run by hand next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work on this thread, so its notification exists before
        // printNotifications reads it.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        printNotifications(app);

        // A push of the com.raltalix SDK, handed on as its receiver does.
        new DefaultReceiveHandler().onReceive(app, new Intent().putExtra("message", "Your daily bonus is ready"));
        printNotifications(app);
    }

    /**
     * A bare PackageInfo with just the name is enough for package lookups by name to find it.
     */
    private static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static String writePng(Context context, int w, int h) throws Exception {
        File file = new File(context.getCacheDir(), "screenshot.png");
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return "file://" + file.getAbsolutePath();
    }

    /**
     * Runs the main looper, its clock 20 ms a step, until Unity received a message that starts with the prefix,
     * printing what arrives.
     */
    private void await(String prefix) throws Exception {
        // Waits at most 10 s of wall time, then prints a note instead of failing, so the run goes
        // on.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Advances the looper clock 20 ms and runs whatever became due. The sleep below gives
            // other threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
            boolean found = false;
            for (; printed < messages.size(); printed++) {
                String message = messages.get(printed).msg;
                System.out.println("Unity received: " + message);
                // Every plugin here was set up with the object name SocialManager, so callers pass
                // only the method prefix.
                found |= message.startsWith("SocialManager." + prefix);
            }
            if (found) {
                return;
            }
            Thread.sleep(20);
        }
        System.out.println("no " + prefix + " message in time");
    }

    private static void printNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Cancelling everything keeps the next call from printing these notifications again.
        nm.cancelAll();
    }
}
