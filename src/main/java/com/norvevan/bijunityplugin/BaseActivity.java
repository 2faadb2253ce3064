/*
 * Hosts the Unity player and passes each of its lifecycle callbacks, the back press and activity
 * results on to a shared set of social plugins. The constructor fills the static PLUGINS map, and
 * every callback override first runs the UnityPlayerActivity version and then walks that map. A
 * failure in one plugin is logged and does not stop the others or the activity. The static getters
 * give other code typed access to the same map entries. checkPlayServices reports whether Google
 * Play services can be used and, when the user can fix the problem, shows the platform's
 * resolution dialog.
 */
package com.norvevan.bijunityplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.GooglePlusPlugin;
import com.norvevan.bijunityplugin.social.InstagramPlugin;
import com.norvevan.bijunityplugin.social.SocialPlugin;
import com.norvevan.bijunityplugin.social.TwitterPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends UnityPlayerActivity {
    public static final String SNS_GOOGLE_PLUS = "Google+";
    public static final String SNS_TWITTER = "Twitter";
    public static final String SNS_INSTAGRAM = "Instagram";
    public static final String SNS_GOOGLE_PLAY_GAME_SERVICES = "GooglePlayGameServices";
    /**
     * Request code passed to the Play services error dialog; that result returns through
     * onActivityResult, which only forwards it to the plugins.
     */
    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so every BaseActivity instance and the static getters share one map; each new
     * instance replaces its contents with plugins obtained for itself.
     */
    protected final static Map<String, SocialPlugin> PLUGINS = new HashMap<String, SocialPlugin>();
    private static final String LOG_TAG = "bijunityplugin";

    /**
     * Runs initPlugins before any lifecycle callback, so PLUGINS is filled by the time onCreate
     * walks it.
     */
    public BaseActivity() {
        super();
        initPlugins();
    }

    /**
     * Clearing first drops any plugins bound to an earlier activity instance; a subclass can
     * override this to register a different set under the same keys.
     */
    protected void initPlugins() {
        PLUGINS.clear();
        PLUGINS.put(SNS_GOOGLE_PLUS, GooglePlusPlugin.getInstance(this));
        PLUGINS.put(SNS_TWITTER, TwitterPlugin.getInstance(this));
        PLUGINS.put(SNS_INSTAGRAM, InstagramPlugin.getInstance(this));
        PLUGINS.put(SNS_GOOGLE_PLAY_GAME_SERVICES, GooglePlayGameServicesPlugin.getInstance(this));
    }

    /**
     * Returns null both when the key is missing and when the stored value is of another type,
     * because the ClassCastException from the cast is swallowed.
     */
    public static GooglePlusPlugin getGooglePlusPlugin() {
        GooglePlusPlugin ret = null;
        try {
            ret = (GooglePlusPlugin)PLUGINS.get(SNS_GOOGLE_PLUS);
        } catch (Exception e) { }
        return ret;
    }

    /**
     * Same lookup rule as getGooglePlusPlugin: null when missing or of another type.
     */
    public static TwitterPlugin getTwitterPlugin() {
        TwitterPlugin ret = null;
        try {
            ret = (TwitterPlugin)PLUGINS.get(SNS_TWITTER);
        } catch (Exception e) { }
        return ret;
    }

    /**
     * Same lookup rule: null when missing or of another type.
     */
    public static InstagramPlugin getInstagramPlugin() {
        InstagramPlugin ret = null;
        try {
            ret = (InstagramPlugin)PLUGINS.get(SNS_INSTAGRAM);
        } catch (Exception e) { }
        return ret;
    }

    /**
     * Same lookup rule: null when missing or of another type.
     */
    public static GooglePlayGameServicesPlugin getGooglePlayGameServicesPlugin() {
        GooglePlayGameServicesPlugin ret = null;
        try {
            ret = (GooglePlayGameServicesPlugin)PLUGINS.get(SNS_GOOGLE_PLAY_GAME_SERVICES);
        } catch (Exception e) { }
        return ret;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    protected boolean checkPlayServices() {
        boolean available = true;
        // Any code other than SUCCESS makes the method return false, whether or not a dialog was
        // shown; for example, a recoverable "update required" code shows the dialog and still
        // returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
            }
            available = false;
        }
        return available;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "BaseActivity.onCreate called!");
        // Unity's own onCreate runs before any plugin, and every callback below keeps that order:
        // the superclass first, then the plugins in HashMap iteration order, which is unspecified.
        super.onCreate(savedInstanceState);
        {
            String _sns = "";
            for (Map.Entry<String, SocialPlugin> _entry : PLUGINS.entrySet()) {
                try {
                    // Set before the call so the warning below names the plugin whose callback
                    // threw.
                    _sns = _entry.getKey();
                    SocialPlugin p = _entry.getValue();
                    // Null entries are skipped; a getInstance call may have returned null.
                    if (p != null) {
                        p.onCreate(savedInstanceState);
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onCreate: " + _sns + " is failed.", e);
                }
            }
        }
    }

    @Override protected void onDestroy() {
        Log.d(LOG_TAG, "BaseActivity.onDestroy called!");
        // Plugins receive onDestroy only after the Unity activity has been torn down.
        super.onDestroy();
        {
            String _sns = "";
            for (Map.Entry<String, SocialPlugin> _entry : PLUGINS.entrySet()) {
                try {
                    _sns = _entry.getKey();
                    SocialPlugin p = _entry.getValue();
                    if (p != null) {
                        p.onDestroy();
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onDestroy: " + _sns + " is failed.", e);
                }
            }
        }
    }

    /**
     * onStart is forwarded the same way, with per-plugin failures only logged.
     */
    @Override protected void onStart() {
        Log.d(LOG_TAG, "BaseActivity.onStart called!");
        super.onStart();
        {
            String _sns = "";
            for (Map.Entry<String, SocialPlugin> _entry : PLUGINS.entrySet()) {
                try {
                    _sns = _entry.getKey();
                    SocialPlugin p = _entry.getValue();
                    if (p != null) {
                        p.onStart();
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onStart: " + _sns + " is failed.", e);
                }
            }
        }
    }

    /**
     * onStop is forwarded after the superclass has stopped.
     */
    @Override protected void onStop() {
        Log.d(LOG_TAG, "BaseActivity.onStop called!");
        super.onStop();
        {
            String _sns = "";
            for (Map.Entry<String, SocialPlugin> _entry : PLUGINS.entrySet()) {
                try {
                    _sns = _entry.getKey();
                    SocialPlugin p = _entry.getValue();
                    if (p != null) {
                        p.onStop();
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onStop: " + _sns + " is failed.", e);
                }
            }
        }
    }

    /**
     * Public override, as in the other pause and resume forwarders; the plugins are paused after
     * the Unity player.
     */
    @Override public void onPause() {
        Log.d(LOG_TAG, "BaseActivity.onPause called!");
        super.onPause();
        {
            String _sns = "";
            for (Map.Entry<String, SocialPlugin> _entry : PLUGINS.entrySet()) {
                try {
                    _sns = _entry.getKey();
                    SocialPlugin p = _entry.getValue();
                    if (p != null) {
                        p.onPause();
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onPause: " + _sns + " is failed.", e);
                }
            }
        }
    }

    /**
     * The plugins resume after the Unity player has resumed.
     */
    @Override public void onResume() {
        Log.d(LOG_TAG, "BaseActivity.onResume called!");
        super.onResume();
        {
            String _sns = "";
            for (Map.Entry<String, SocialPlugin> _entry : PLUGINS.entrySet()) {
                try {
                    _sns = _entry.getKey();
                    SocialPlugin p = _entry.getValue();
                    if (p != null) {
                        p.onResume();
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onResume: " + _sns + " is failed.", e);
                }
            }
        }
    }

    @Override public void onBackPressed() {
        Log.d(LOG_TAG, "BaseActivity.onBackPressed called!");
        // The superclass handles the back press first, then every plugin still gets onBackPressed.
        super.onBackPressed();
        {
            String _sns = "";
            for (Map.Entry<String, SocialPlugin> _entry : PLUGINS.entrySet()) {
                try {
                    _sns = _entry.getKey();
                    SocialPlugin p = _entry.getValue();
                    if (p != null) {
                        p.onBackPressed();
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onBackPressed: " + _sns + " is failed.", e);
                }
            }
        }
    }

    /**
     * Every plugin receives every result, so each plugin must check requestCode itself to pick out
     * its own results.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "BaseActivity.onActivityResult called!");
        super.onActivityResult(requestCode, resultCode, data);
        {
            String _sns = "";
            for (Map.Entry<String, SocialPlugin> _entry : PLUGINS.entrySet()) {
                try {
                    _sns = _entry.getKey();
                    SocialPlugin p = _entry.getValue();
                    if (p != null) {
                        p.onActivityResult(requestCode, resultCode, data);
                    }
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "onActivityResult: " + _sns + " is failed.", e);
                }
            }
        }
    }
}
