/*
 * Exercises GooglePlayGameServicesPlugin as both the game's scripts and Android drive it. Before
 * each test the achievements are reset and a fresh MainActivity and plugin are built. game runs a
 * plugin call on another thread while pumping the main looper, so a call that depends on the UI
 * thread can finish. device adds Play services and a Google account. Unity callbacks are read from
 * the log by prefix, and screens the plugin opens for a result are answered through receiveResult.
 * Covered are setup, sign-in with and without an account, auto connect across stop and start,
 * sign-out, player loading, achievements and their screen's 10001 result, tokens and resets.
 */
package com.norvevan.bijunityplugin.social;

import static com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin.REQUEST_ACHIEVEMENTS;
import static com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin.REQUEST_SIGN_IN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.games.Games;
import com.norvevan.bijunityplugin.BaseActivity;
import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGameServicesPluginTest {
    /**
     * OAuth scope passed to getAccessToken.
     */
    private static final String GAMES_SCOPE = "https://www.googleapis.com/auth/games";
    private MainActivity main;
    private GooglePlayGameServicesPlugin plugin;

    @Before
    public void startTheGame() throws Exception {
        // Clears any achievement state before the activity and plugin are rebuilt.
        Games.Achievements.reset(null);
        main = TestSupport.startMain();
        plugin = BaseActivity.getGooglePlayGameServicesPlugin();
    }

    /** Calls the plugin as the game's scripts do, from Unity's own thread, while the UI thread runs. */
    private static <T> T game(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // isDone also turns true when the call throws. task.get then rethrows the error wrapped in
        // ExecutionException, which the setup test expects.
        TestSupport.idleUntil(task::isDone);
        // One more idle runs anything the call posted just before it returned.
        shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    private static void game(Runnable run) throws Exception {
        // The Runnable is wrapped into a Callable that returns null.
        game(Executors.callable(run));
    }

    /**
     * The two parts can be added separately, so each missing one can be tested on its own.
     */
    private void device(boolean playServices, boolean account) {
        if (playServices) {
            TestSupport.install("com.google.android.gms");
        }
        if (account) {
            shadowOf(AccountManager.get(main)).addAccount(new Account("alice@example.com", "com.google"));
        }
    }

    private void signIn() throws Exception {
        device(true, true);
        game(() -> plugin.setup("Game", "", false));
        game(plugin::authenticate);
        // The account is present, so sign-in ends in success without an account chooser.
        TestSupport.awaitUnity("Game._PluginCB_onSignInSucceeded");
    }

    private void signOut() throws Exception {
        game(() -> plugin.signOut());
        // Sign-out finishes later, so the helper waits until isSignedIn turns false.
        TestSupport.idleUntil(() -> !plugin.isSignedIn());
    }

    private Intent nextScreen(int requestCode) throws Exception {
        // Waits for the plugin to open a screen for a result and checks its request code, so a
        // screen opened for another reason fails the test.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static String clientId(GooglePlayGameServicesPlugin p) throws Exception {
        // Reads the private mClientId field directly.
        Field f = GooglePlayGameServicesPlugin.class.getDeclaredField("mClientId");
        f.setAccessible(true);
        return (String) f.get(p);
    }

    @Test
    public void setupTakesTheClientIdOrBuildsItFromTheManifestOnce() throws Exception {
        // Given an empty client id, setup works out one of its own.
        game(() -> plugin.setup("Game", "", false));
        assertEquals("123456789012.apps.googleusercontent.com", clientId(plugin));
        // A second setup on the same plugin throws inside the call, and game rethrows it wrapped.
        ExecutionException again = assertThrows(ExecutionException.class, () -> game(() -> plugin.setup("Game", "", false)));
        assertTrue(again.getCause() instanceof RuntimeException);

        // startMain drops the singleton, so a fresh plugin accepts setup again and keeps the id it
        // is given.
        TestSupport.startMain();
        GooglePlayGameServicesPlugin fresh = BaseActivity.getGooglePlayGameServicesPlugin();
        game(() -> fresh.setup("Game", "given.apps.googleusercontent.com", false));
        assertEquals("given.apps.googleusercontent.com", clientId(fresh));
    }

    @Test
    public void authenticateSignsIn() throws Exception {
        signIn();
        assertTrue(game(plugin::isSignedIn));
    }

    @Test
    public void authenticateFailsBeforeSetupAndWithoutPlayServices() throws Exception {
        // Before setup there is no receiver object name, so the failure is reported to
        // null._PluginCB_onSignInFailed.
        game(plugin::authenticate);
        TestSupport.awaitUnity("null._PluginCB_onSignInFailed");

        // An account but no Play services: sign-in fails, an error dialog shows, and the plugin
        // stays signed out.
        device(false, true);
        game(() -> plugin.setup("Game", "", false));
        game(plugin::authenticate);
        TestSupport.awaitUnity("Game._PluginCB_onSignInFailed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sign in to Google Play Games failed. Please try again later.",
                shadowOf(dialog).getMessage().toString());
        assertFalse(game(plugin::isSignedIn));
    }

    @Test
    public void withoutAnAccountTheAccountChooserDecides() throws Exception {
        device(true, false);
        game(() -> plugin.setup("Game", "", false));
        game(plugin::authenticate);
        // Cancelling the account chooser opened under REQUEST_SIGN_IN fails the sign-in.
        shadowOf(main).receiveResult(nextScreen(REQUEST_SIGN_IN), Activity.RESULT_CANCELED, null);
        assertEquals("Game._PluginCB_onSignInFailed(Sign in failed.)", TestSupport.awaitUnity("Game._PluginCB_onSignIn"));

        game(plugin::authenticate);
        Intent chooser = nextScreen(REQUEST_SIGN_IN);
        // An account is added before the chooser answers OK, so the connection that follows has
        // one to use.
        device(false, true);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        TestSupport.awaitUnity("Game._PluginCB_onSignInSucceeded");
        assertTrue(game(plugin::isSignedIn));

        // a chooser cancelled during the achievements screen's reconnect fails the achievements, not the sign-in
        assertTrue(game(plugin::showAchievements));
        // With no account left, the 10001 result leads to a reconnect that opens the chooser
        // again. Cancelling it fails the achievements, and the only onSignInFailed stays the one
        // from the first attempt.
        shadowOf(AccountManager.get(main)).removeAllAccounts();
        shadowOf(main).receiveResult(nextScreen(REQUEST_ACHIEVEMENTS), 10001, null);
        shadowOf(main).receiveResult(nextScreen(REQUEST_SIGN_IN), Activity.RESULT_CANCELED, null);
        TestSupport.awaitUnity("Game._PluginCB_onAchievemtnsFailed");
        assertEquals(1, TestSupport.unity().stream().filter(m -> m.startsWith("Game._PluginCB_onSignInFailed")).count());
    }

    @Test
    public void autoConnectSignsInAndReconnectsSilentlyAfterStop() throws Exception {
        device(true, true);
        // With auto connect on, setup signs in by itself.
        game(() -> plugin.setup("Game", "", true));
        TestSupport.awaitUnity("Game._PluginCB_onSignInSucceeded");

        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        // Stopping the activity disconnects the plugin. Starting it again reconnects without any
        // new Unity message, so the log still holds only the first onSignInSucceeded.
        assertFalse(game(plugin::isSignedIn));
        android.callActivityOnRestart(main);
        android.callActivityOnStart(main);
        android.callActivityOnResume(main);
        TestSupport.idleUntil(plugin::isSignedIn);
        assertEquals(1, TestSupport.unity().size());

        // the achievements screen stops the game; a quick 10001 arriving while onStart reconnects re-shows it
        assertTrue(game(plugin::showAchievements));
        Intent screen = nextScreen(REQUEST_ACHIEVEMENTS);
        // Leaving for the achievements screen is simulated. The 10001 arrives right after onStart,
        // before resume, and the screen must be opened again.
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        android.callActivityOnRestart(main);
        android.callActivityOnStart(main);
        shadowOf(main).receiveResult(screen, 10001, null);
        nextScreen(REQUEST_ACHIEVEMENTS);
    }

    @Test
    public void signOutSignsOut() throws Exception {
        signIn();
        signOut();
    }

    @Test
    public void loadPlayerAnswersTheCurrentPlayerOrThePlayerWithTheId() throws Exception {
        signIn();
        assertTrue(game(() -> plugin.loadPlayer("")));
        String me = TestSupport.awaitUnity("Game._PluginCB_onLoadPlayerSucceeded");
        // The payload is the JSON between the first '(' and the final ')'.
        JSONObject json = new JSONObject(me.substring(me.indexOf('(') + 1, me.length() - 1));
        assertEquals("alice", json.getString("name"));

        // Loading by the current player's own id must give the very same message, so two equal
        // entries appear.
        assertTrue(game(() -> plugin.loadPlayer(json.getString("id"))));
        TestSupport.idleUntil(() -> TestSupport.unity().stream().filter(me::equals).count() == 2);
    }

    @Test
    public void loadPlayerFailsForAnUnknownIdAndRefusesWhenNotConnected() throws Exception {
        // Before sign-in, the call is refused at once with false.
        assertFalse(game(() -> plugin.loadPlayer("")));
        signIn();
        // An unknown id is accepted at first but fails through the callback.
        assertTrue(game(() -> plugin.loadPlayer("12345")));
        TestSupport.awaitUnity("Game._PluginCB_onLoadPlayerFailed");
        signOut();
        assertFalse(game(() -> plugin.loadPlayer("")));
    }

    @Test
    public void unlockedAndIncrementedAchievementsShowOnTheAchievementsScreen() throws Exception {
        signIn();
        assertTrue(game(() -> plugin.unlockAchievement("first")));
        // Increments of 2 and 3 add up, so the screen's steps extra reads 5.
        assertTrue(game(() -> plugin.incrementAchievement("steps", 2)));
        assertTrue(game(() -> plugin.incrementAchievement("steps", 3)));
        assertTrue(game(plugin::showAchievements));
        Intent screen = nextScreen(REQUEST_ACHIEVEMENTS);
        assertEquals("unlocked", screen.getStringExtra("first"));
        assertEquals(5, screen.getIntExtra("steps", 0));

        shadowOf(main).receiveResult(screen, Activity.RESULT_OK, null);
        // Closing the screen with OK reports logout false.
        assertEquals("Game._PluginCB_onAchievemtnsSucceeded({\"logout\":false})",
                TestSupport.awaitUnity("Game._PluginCB_onAchievemtns"));
    }

    @Test
    public void achievementsRefuseAnEmptyIdAndEveryCallRefusesWhenNotConnected() throws Exception {
        signIn();
        // An empty id is refused at once, even when signed in.
        assertFalse(game(() -> plugin.unlockAchievement("")));
        assertFalse(game(() -> plugin.incrementAchievement("", 1)));
        signOut();
        assertFalse(game(() -> plugin.unlockAchievement("first")));
        assertFalse(game(() -> plugin.incrementAchievement("steps", 1)));
        assertFalse(game(plugin::showAchievements));
        // getAccessToken answers "" rather than null when not connected.
        assertEquals("", game(() -> plugin.getAccessToken(GAMES_SCOPE)));
        assertFalse(game(() -> plugin.resetAchievement("first")));
        assertFalse(game(plugin::resetAchievementAll));
        // None of the refused calls opened a screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aQuick10001ReshowsTheScreenTwiceThenFailsAndASlowOneLogsOut() throws Exception {
        signIn();
        assertTrue(game(plugin::showAchievements));
        // Each 10001 comes soon after the screen opens. The first two open the screen again, and
        // the third reports failure and opens nothing more.
        for (int shown = 1; shown <= 3; shown++) {
            shadowOf(main).receiveResult(nextScreen(REQUEST_ACHIEVEMENTS), 10001, null);
        }
        TestSupport.awaitUnity("Game._PluginCB_onAchievemtnsFailed");
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Signs in again after the failure before opening the screen once more.
        game(plugin::authenticate);
        TestSupport.idleUntil(plugin::isSignedIn);
        assertTrue(game(plugin::showAchievements));
        // Moving mAchievementTime 2500 ms earlier makes the screen seem open that much longer. The
        // 10001 then counts as slow: the plugin reports success with logout true and signs out.
        plugin.mAchievementTime -= 2500;
        shadowOf(main).receiveResult(nextScreen(REQUEST_ACHIEVEMENTS), 10001, null);
        assertEquals("Game._PluginCB_onAchievemtnsSucceeded({\"logout\":true})",
                TestSupport.awaitUnity("Game._PluginCB_onAchievemtnsSucceeded"));
        assertFalse(game(plugin::isSignedIn));
    }

    @Test
    public void getAccessTokenAnswersATokenForTheAccount() throws Exception {
        signIn();
        assertFalse(game(() -> plugin.getAccessToken(GAMES_SCOPE)).isEmpty());
    }

    @Test
    public void resetsForgetOneAchievementOrAll() throws Exception {
        signIn();
        game(() -> plugin.unlockAchievement("first"));
        game(() -> plugin.incrementAchievement("steps", 2));
        // After resetting first, only steps remains among the screen's extras.
        assertTrue(game(() -> plugin.resetAchievement("first")));
        assertTrue(game(plugin::showAchievements));
        Bundle left = nextScreen(REQUEST_ACHIEVEMENTS).getExtras();
        assertEquals(Set.of("steps"), left.keySet());

        // After resetting everything, the screen intent carries no extras at all.
        assertTrue(game(plugin::resetAchievementAll));
        assertTrue(game(plugin::showAchievements));
        assertNull(nextScreen(REQUEST_ACHIEVEMENTS).getExtras());
    }
}
