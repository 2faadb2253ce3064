/*
 * Checks BaseActivity's plugin registry and launch check. After a launch, each plugin getter
 * returns an instance. Every lifecycle callback, activity result and back press reaches every
 * plugin in PLUGINS, even when another plugin throws. The second test follows checkPlayServices:
 * without the Play services package a dialog shows, and once the package is installed a relaunch
 * adds no new dialog.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.norvevan.bijunityplugin.social.SocialPlugin;
import com.norvevan.bijunityplugin.social.TwitterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /** Records each callback; when throwing, it throws after recording. */
    static class Recorder implements SocialPlugin {
        final List<String> calls = new ArrayList<>();
        /**
         * When true, each callback throws after being recorded, so the recorded list still shows
         * every call that reached it.
         */
        final boolean throwing;

        Recorder(boolean throwing) {
            this.throwing = throwing;
        }

        private void call(String name) {
            calls.add(name);
            if (throwing) {
                throw new IllegalStateException(name);
            }
        }

        @Override public void onCreate(Bundle savedInstanceState) { call("create"); }
        @Override public void onDestroy() { call("destroy"); }
        @Override public void onStart() { call("start"); }
        @Override public void onStop() { call("stop"); }
        @Override public void onPause() { call("pause"); }
        @Override public void onResume() { call("resume"); }
        @Override public void onBackPressed() { call("back"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { call("result" + requestCode); }
    }

    @Test
    public void registersThePluginsAndForwardsEveryCallbackPastAThrowingPlugin() throws Exception {
        // startMain drops the singletons first. So TwitterPlugin.getInstance(null) must return the
        // instance BaseActivity registered during that launch rather than a new one.
        TestSupport.startMain();
        assertSame(TwitterPlugin.getInstance(null), BaseActivity.getTwitterPlugin());
        assertNotNull(BaseActivity.getInstagramPlugin());
        assertNotNull(BaseActivity.getGooglePlayGameServicesPlugin());
        assertNotNull(BaseActivity.getGooglePlusPlugin());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Recorder thrower = new Recorder(true);
        Recorder other = new Recorder(false);
        // The registry is replaced after the activity is built but before create, so every
        // callback from onCreate on goes only to these two recorders.
        BaseActivity.PLUGINS.clear();
        BaseActivity.PLUGINS.put("a", thrower);
        BaseActivity.PLUGINS.put("b", other);
        controller.create().start().resume();
        controller.get().onActivityResult(7, 0, null);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        // Both lists match. So a throwing plugin neither stops a callback from reaching the other
        // plugin nor loses later callbacks itself.
        List<String> expected = List.of("create", "start", "resume", "result7", "back", "pause", "stop", "destroy");
        assertEquals(expected, thrower.calls);
        assertEquals(expected, other.calls);
    }

    @Test
    public void checkPlayServicesFollowsThePlayServicesPackage() throws Exception {
        TestSupport.startMain();
        Dialog fix = ShadowDialog.getLatestDialog();
        assertTrue(fix != null && fix.isShowing());

        TestSupport.install("com.google.android.gms");
        TestSupport.startMain();
        // The latest dialog is still the first one, so the second launch showed none.
        assertSame(fix, ShadowDialog.getLatestDialog());
    }
}
