/*
 * Robolectric tests for the Twitter plugin from BaseActivity cover crash-report keys, login and
 * logout, user lookup, and both tweet paths. Calls depend on order: setup, then login, then tweets
 * or lookups, and a call made before setup fails. login and tweet start screens for result, and
 * answer plays back each screen's result. The plugin replies with "Game._PluginCB_…" messages,
 * read through unity() or, for replies that arrive later, awaitUnity(). tweetDirect posts to
 * ApiServer, and posted() finds the tweet a success message names.
 */
package com.norvevan.bijunityplugin.social;

import static com.norvevan.bijunityplugin.TestSupport.awaitUnity;
import static com.norvevan.bijunityplugin.TestSupport.unity;
import static com.norvevan.bijunityplugin.social.TwitterPlugin.REQUEST_AUTH_CONFIG;
import static com.norvevan.bijunityplugin.social.TwitterPlugin.REQUEST_TWEET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.norvevan.bijunityplugin.BaseActivity;
import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterPluginTest {
    /**
     * Both fields are set anew for each test by startGame.
     */
    private MainActivity main;
    private TwitterPlugin plugin;

    @Before
    public void startGame() throws Exception {
        main = TestSupport.startMain();
        plugin = BaseActivity.getTwitterPlugin();
    }

    private void setup() {
        // "Game" prefixes every Unity callback; "u1" and "player" are the user id and name the
        // crash message reports.
        plugin.setup("Game", "key", "secret", "u1", "player");
    }

    /** Checks that the last screen was started for this request, then hands its result to the activity. */
    private Intent answer(int request, int resultCode, Intent data) {
        // Taking the next started-for-result intent consumes it, so each answer pairs with exactly
        // one screen the plugin opened.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        // receiveResult delivers the result to the activity under the original request code, as if
        // the screen had returned.
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /** Logs in as the authorization screen would return this account; answers the screen's intent. */
    private Intent login(long id, String name) {
        plugin.login();
        // The extras carry what the authorization screen returns: a long user id, the screen name,
        // the token and the token secret.
        return answer(REQUEST_AUTH_CONFIG, Activity.RESULT_OK, new Intent().putExtra("user_id", id)
                .putExtra("screen_name", name).putExtra("tk", "token").putExtra("ts", "token-secret"));
    }

    /** The tweet the API holds for a _PluginCB_onTweetSucceeded(tweet) message. */
    private static JSONObject posted(String message) throws Exception {
        // Takes the JSON between the first '(' and the last character. For example,
        // "Game._PluginCB_onTweetSucceeded({\"id_str\":\"5\"})" yields {"id_str":"5"}, and that id
        // is then matched against ApiServer's tweets.
        String id = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1)).getString("id_str");
        for (String tweet : ApiServer.tweets()) {
            if (new JSONObject(tweet).getString("id_str").equals(id)) {
                return new JSONObject(tweet);
            }
        }
        // The test fails when no recorded tweet has that id.
        throw new AssertionError("not posted: " + message);
    }

    @Test
    public void setupKeepsTheCrashReportKeys() {
        setup();
        plugin.setCrashReportString("stage", "boss");
        plugin.setCrashReportInt("level", 3);
        plugin.setCrashReportBool("paid", true);
        plugin.setCrashReportFloat("speed", 1.5f);

        RuntimeException crash = assertThrows(RuntimeException.class, plugin::crash);
        // Keys appear in the order they were set, each printed by its value's toString, so 1.5f
        // shows as 1.5.
        assertEquals("Forced crash. user=u1 name=player keys={stage=boss, level=3, paid=true, speed=1.5}",
                crash.getMessage());
    }

    @Test
    public void beforeSetupKeysAreDroppedCrashIsQuietAndLoginFailsAtOnce() {
        plugin.setCrashReportString("stage", "boss");
        plugin.setCrashReportInt("level", 3);
        plugin.setCrashReportBool("paid", true);
        plugin.setCrashReportFloat("speed", 1.5f);
        // Before setup, crash returns normally and nothing is logged under the "Crashlytics" tag.
        plugin.crash();
        assertEquals(List.of(), ShadowLog.getLogsForTag("Crashlytics"));

        plugin.login();
        // Login fails at once with a single reply; only the suffix is checked, because the
        // object-name prefix is not set before setup.
        assertEquals(1, unity().size());
        assertTrue(unity().get(0).endsWith("._PluginCB_onLoginFailed()"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginOpensTheAuthorizationScreenAndLogoutEndsTheSession() {
        setup();
        Intent authorize = login(7001, "alice");
        assertEquals("com.twitter.sdk.android.AUTHORIZE", authorize.getAction());
        // The login success is reported as soon as the result arrives, with no wait.
        assertEquals(List.of("Game._PluginCB_onLoginSucceeded()"), unity());
        assertTrue(plugin.isLoggedIn());

        plugin.logout();
        assertFalse(plugin.isLoggedIn());
    }

    @Test
    public void loadUserWithIdAnswersTheGivenUserOrTheOwnOne() throws Exception {
        ApiServer.addUser(7001, "alice");
        ApiServer.addUser(7002, "bob");
        setup();
        login(7001, "alice");

        // loadUserWithID returns true once the request has started, and the answer arrives later,
        // hence awaitUnity.
        assertTrue(plugin.loadUserWithID("7002"));
        assertEquals("Game._PluginCB_onLoadUserSucceeded({\"id\":\"7002\",\"name\":\"bob\",\"gender\":\"unknown\"})",
                awaitUnity("Game._PluginCB_onLoadUser"));
        // The log is cleared so that the earlier reply cannot satisfy the next wait.
        ShadowLog.clear();
        // An empty id falls back to the logged-in user, 7001.
        assertTrue(plugin.loadUserWithID(""));
        assertEquals("Game._PluginCB_onLoadUserSucceeded({\"id\":\"7001\",\"name\":\"alice\",\"gender\":\"unknown\"})",
                awaitUnity("Game._PluginCB_onLoadUser"));
    }

    @Test
    public void tweetOpensTheComposerWithTextLinkAndImage() {
        setup();
        login(7001, "alice");
        // Clearing drops the login reply, so unity() later holds only the tweet's reply.
        ShadowLog.clear();

        // The composer text is the message and the link joined by a space, and the file URI
        // becomes the stream URI.
        assertTrue(plugin.tweet("t", "hello", "https://example.com/game", "file:///sdcard/shot.png", "image/png"));
        // The composer runs under REQUEST_TWEET, and RESULT_OK alone is reported as success.
        Intent composer = answer(REQUEST_TWEET, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_SEND, composer.getAction());
        assertEquals("hello https://example.com/game", composer.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), composer.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of("Game._PluginCB_onTweetSucceeded()"), unity());
    }

    @Test
    public void tweetDirectUploadsTheImageThenPostsWithItsMediaOrPostsTextOnly() throws Exception {
        File png = File.createTempFile("shot", ".png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        setup();
        login(7001, "alice");
        ShadowLog.clear();

        assertTrue(plugin.tweetDirect("t", "with image", "", "file://" + png.getAbsolutePath(), "image/png"));
        JSONObject tweet = posted(awaitUnity("Game._PluginCB_onTweetSucceeded"));
        assertEquals("with image", tweet.getString("text"));
        // Exactly one media id is attached when an image is given; the text-only post below has
        // none.
        assertEquals(1, tweet.getJSONArray("media_ids").length());

        ShadowLog.clear();
        assertTrue(plugin.tweetDirect("t", "text only", "", "", ""));
        tweet = posted(awaitUnity("Game._PluginCB_onTweetSucceeded"));
        assertEquals("text only", tweet.getString("text"));
        assertEquals(0, tweet.getJSONArray("media_ids").length());
    }

    @Test
    public void cancelledScreensNoSessionAndUnknownUsersAnswerFailure() throws Exception {
        setup();
        plugin.login();
        // A cancelled authorization reports failure and leaves no session, so tweetDirect then
        // returns false.
        answer(REQUEST_AUTH_CONFIG, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Game._PluginCB_onLoginFailed()"), unity());
        assertFalse(plugin.isLoggedIn());
        assertFalse(plugin.tweetDirect("t", "hello", "", "", ""));

        login(7001, "alice");
        ShadowLog.clear();
        // tweet returns true once the composer starts; cancelling the composer reports failure.
        assertTrue(plugin.tweet("t", "hello", "", "", ""));
        answer(REQUEST_TWEET, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Game._PluginCB_onTweetFailed()"), unity());

        // An unknown id still returns true, and the failure arrives later.
        assertTrue(plugin.loadUserWithID("404404"));
        assertTrue(awaitUnity("Game._PluginCB_onLoadUser").startsWith("Game._PluginCB_onLoadUserFailed("));
    }
}
