package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvevan.bijunityplugin.PluginDefaults;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Google play game services (GPGS) for Unity.
 * <p/>
 * the GPGS client ID is given to {@link GooglePlayGameServicesPlugin#setup(String, String, boolean)}.
 * if it is empty, then the client id is built from the meta data in your AndroidManifest.xml.
 * <pre>
 * &lt;meta-data android:name="com.google.android.gms.games.APP_ID" android:value="@string/app_id" /&gt;
 * </pre>
 * <p/>
 * In order to handle results, forward your base Activity's onActivityResult
 * to {@link GooglePlayGameServicesPlugin#onActivityResult(int, int, Intent)}.
 * <p/>
 */
public class GooglePlayGameServicesPlugin
        implements
        SocialPlugin,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    // ===========================================================
    // Constants
    // ===========================================================

    static final String GAMES_API_URI = System.getProperty("games.api.url", "https://www.googleapis.com/games/v1management");
    static final String GAMES_SCOPE_URI = "https://www.googleapis.com/auth/games";
    static final int REQUEST_ACHIEVEMENTS = 631;
    static final int REQUEST_SIGN_IN = 630;

    // ===========================================================
    // Logging
    // ===========================================================

    /**
     * LOG_TAG: "GooglePlayGameServicesPlugin"
     *
     * @see #debugLog(String)
     */
    private static final String LOG_TAG = "GooglePlayGameServicesPlugin";

    /**
     * manage enabling to show log. (default: enabling)
     *
     * @see #debugLog(String)
     */
    private static boolean enableLog = true;

    /**
     * manage enabling to show verbose log. (default: enabling)
     *
     * @see #debugLog(String)
     */
    private static boolean enableVerbose = true;

    /**
     * Logging never throws into the caller; any failure inside Log is swallowed.
     */
    private static void debugLog(String message) {
        if (enableLog == false) return;
        try {
            Log.i(LOG_TAG, message);
        } catch (Throwable t) {
            // silently ignore
        }
    }

    private static void debugLog(String message, Throwable t) {
        if (enableLog == false) return;
        try {
            StringBuffer _msg = new StringBuffer();
            _msg.append(message);
            // A stack trace is added only when verbose logging is on and a throwable is given.
            if (true == enableVerbose && null != t) {
                // tracing stack
                StringWriter _sw = null;
                PrintWriter _pw = null;
                try {
                    _sw = new StringWriter(1024);
                    _pw = new PrintWriter(_sw);
                    t.printStackTrace(_pw);
                    _msg.append("\n").append(_sw.toString());
                } catch (Exception e) {
                    // silently ignore
                } finally {
                    if (_pw != null) try {
                        _pw.close();
                    } catch (Exception ignore) {
                    }
                    if (_sw != null) try {
                        _sw.close();
                    } catch (Exception ignore) {
                    }
                }
            }
            Log.i(LOG_TAG, _msg.toString());
        } catch (Throwable tt) {
            // silently ignore
        }
    }

    // ===========================================================
    // Singleton Pattern
    // ===========================================================

    /**
     * Activity instance. Must set at getInstance() method.
     *
     * @see #getInstance(Activity)
     */
    private Activity mActivity = null;

    /**
     * Singleton instance.
     */
    private static GooglePlayGameServicesPlugin mInstance = null;

    /**
     * get singleton instance, also you must set current activity at firstly.<br>
     * must set as unity's current activity, normally you will call this method at "onCreate()".
     * <p><i>example at onCreate():</i><br>&nbsp;<code>
     * mPlugin = <b>GooglePlayGameServicesPlugin.getInstance(this)</b>;
     * </code></p>
     *
     * @param activity unity's current activity instance (mostly, "UnityPlayerActivity")
     * @return singleton instance, once you get this.
     */
    public static synchronized GooglePlayGameServicesPlugin getInstance(Activity activity) {
        debugLog("GPGSPlugin.getInstance currentActivity="
                + (activity == null ? "(null)" : activity.toString()));
        // Only the first activity is kept. Later calls return the existing instance and ignore
        // their argument.
        if (mInstance == null) {
            mInstance = new GooglePlayGameServicesPlugin(activity);
        }
        return mInstance;
    }

    private GooglePlayGameServicesPlugin(Activity activity) {
        mActivity = activity;
        mGoogleApiClient = null;
        mInitialized = false;
    }

    // ===========================================================
    // Life-cycle Management
    // ===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        debugLog("onCreate : " + isInitialized());
        // currently, do nothing.
    }

    @Override
    public void onDestroy() {
        debugLog("onDestroy : " + isInitialized());
        // currently, do nothing.
    }

    @Override
    public void onStart() {
        debugLog("onStart : " + isInitialized());
        if (!isInitialized()) return;
        // The lifecycle auto-connect runs only when setup() was called with autoConnect. It stops
        // after a connection failure clears the flag.
        if (mAutoStartSignInflow == false) return;
        if (mGoogleApiClient.isConnected()) {
            debugLog("onStart : Client was already connected.");
        } else {
            connect(ConnectState.NONE);
        }
    }

    @Override
    public void onStop() {
        debugLog("onStop : " + isInitialized());
        if (!isInitialized()) return;
        // This has the same gate as onStart, so the client is disconnected on stop only when it
        // would be reconnected on start.
        if (mAutoStartSignInflow == false) return;
        if (mGoogleApiClient.isConnected()) {
            // This only disconnects and keeps the account signed in, so the next onStart can
            // reconnect with NONE and send no Unity callbacks.
            signOut(true);
        } else {
            debugLog("onStop : Client already disconnected.");
        }
    }

    @Override
    public void onPause() {
        debugLog("onPause");
        // currently, do nothing.
    }

    @Override
    public void onResume() {
        debugLog("onResume");
        // currently, do nothing.
    }

    @Override
    public void onBackPressed() {
        debugLog("onBackPressed");
        // currently, do nothing.
    }

    // ===========================================================
    // Utility Methods
    // ===========================================================

    private static String _SS(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    private static boolean _isEmpty(Object obj) {
        // null and "" are both empty. Whitespace-only strings are not.
        return "".equals(_SS(obj));
    }

    // ===========================================================
    // Checking Methods
    // ===========================================================

    /**
     * enables debug logging.
     *
     * @param enable  to enables this plugin's logging.
     * @param verbose to logs with verbose mode. (if has exception, then show stack trace on logs)
     */
    public void enableLogging(boolean enable, boolean verbose) {
        // These flags are static, so they apply to every log call in the process, including before
        // setup().
        enableLog = enable;
        enableVerbose = verbose;
    }

    /**
     * @return if setup() method already called, then returns "true". otherwise returns "false".
     */
    private boolean isInitialized() {
        // Both checks are needed. mGoogleApiClient is assigned on the UI thread, and mInitialized
        // is set only after the client exists.
        return mInitialized && null != mGoogleApiClient;
    }

    /**
     * Unity game object receiving the callbacks.
     */
    private String mGameObject = null;

    /**
     * call Unity's component.
     *
     * @param cb  callback method name
     * @param arg callback method arguments
     */
    private void UnityCallback(final String cb, final String arg) {
        debugLog("UnityCallback cb[" + cb + "] message[" + arg + "]");

        // Before setup(), mGameObject is null, so messages go to a null object name.
        UnityPlayer.UnitySendMessage(mGameObject, cb, arg);
    }

    // ===========================================================
    // Member Fields
    // ===========================================================

    private volatile GoogleApiClient mGoogleApiClient = null;

    /**
     * manage "setup" is called or not.
     */
    private boolean mInitialized = false;

    /**
     * GPGS client id.
     * if no client id is given to setup, then this value is built
     * from "com.google.android.gms.games.APP_ID" at meta data in AndroidManifest.xml
     */
    private String mClientId = null;

    private boolean mAutoConnect = false;
    private boolean mSignInClicked = false;
    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInflow = true;

    /**
     * @param gameObject Unity component name to send message.
     * @param clientId   OAuth clientId on Google Play Game Services
     */
    public void setup(final String gameObject, final String clientId, final boolean autoConnect) {
        debugLog("setup gameObject[" + gameObject + "] clientid[" + clientId + "]");

        // This sees only a completed setup. It turns true once the UI-thread runnable below has
        // run, not when setup() returns.
        if (isInitialized()) {
            debugLog("setup already setupped on gameObject["
                    + gameObject + "] clientid[" + clientId + "]");
            throw new RuntimeException("GPGSPlugin is already setupped.");
        }

        mGameObject = gameObject;
        setupClientId(clientId);


        // setup() may be called off the UI thread. The client is built on the UI thread, and
        // mGoogleApiClient is volatile so other threads see the new instance.
        final Activity a = mActivity;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // at unityplayer, build attached android.app.Activity.
                mGoogleApiClient = new GoogleApiClient
                        .Builder(a)
                        .addConnectionCallbacks(GooglePlayGameServicesPlugin.this)
                        .addOnConnectionFailedListener(GooglePlayGameServicesPlugin.this)
                        .addApi(Games.API)
                        .addScope(Games.SCOPE_GAMES)
                        .build();
                mAutoConnect = autoConnect;
                mAutoStartSignInflow = autoConnect;
                // connect() runs before mInitialized is set, but in the same UI-thread runnable.
                // isInitialized() therefore stays false until the client is built and this
                // runnable ends. Calls made between setup() returning and this point see the
                // plugin as not initialized.
                if (mAutoConnect) connect();
                mInitialized = true;
            }
        });
    }

    private void setupClientId(String clientId) {
        // A non-empty clientId always wins over the manifest value.
        if (null != clientId && !"".equals(clientId)) {
            mClientId = clientId;
            return;
        }
        try {
            Activity a = mActivity;
            ApplicationInfo ai = a.getPackageManager().getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA);
            // Without meta-data, ai.metaData is null. The exception is caught and mClientId stays
            // null. An empty APP_ID leaves mClientId unchanged.
            String appId = ai.metaData.getString("com.google.android.gms.games.APP_ID");
            if (null != appId && !"".equals(appId)) {
                // For example, an APP_ID of "123" gives "123.apps.googleusercontent.com".
                mClientId = appId + ".apps.googleusercontent.com";
            }
        } catch (Exception ignore) {
            debugLog("Unknown client id.");
            mClientId = null;
        }
    }

    // ===========================================================
    // Connection Management
    // ===========================================================

    enum ConnectState {NONE,SIGN_IN,ACHIEVEMENTS};

    /**
     * SIGN_IN is the initial state, so a connect before any explicit state reports sign-in
     * results.
     */
    private ConnectState mConnectState = ConnectState.SIGN_IN;

    private void connect() {
        connect(ConnectState.SIGN_IN);
    }
    /**
     * Every connect resets the sign-in flags. mSignInClicked makes the first failure go to
     * resolution. Clearing mResolvingConnectionFailure keeps the new attempt from being treated as
     * a failed resolution. mConnectState picks which Unity callback success or failure sends.
     */
    private void connect(ConnectState state) {
        mSignInClicked = true;
        mAutoStartSignInflow = mAutoConnect;
        mResolvingConnectionFailure =false;
        mConnectState = state;

        // The builder already registers this instance. These checks keep a later connect from
        // registering it twice.
        if (! mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
            debugLog("connect : register callbacks.");
            mGoogleApiClient.registerConnectionCallbacks(this);
        }
        if (! mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
            debugLog("connect : register failed listener.");
            mGoogleApiClient.registerConnectionFailedListener(this);
        }
        debugLog("connect : " + state);
        mGoogleApiClient.connect();
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle bundle) {
        debugLog("onConnected: " + mConnectState);
        // NONE is used by the onStart reconnect and sends nothing to Unity. ACHIEVEMENTS reopens
        // the achievements screen. SIGN_IN and any other state report sign-in success.
        switch(mConnectState) {
            case NONE:
                break;
            case ACHIEVEMENTS:
                // The retry count climbs by one per reconnect. The first show uses 0, and each
                // quick 10001 result reconnects and re-shows with the stored count plus one.
                // onAchievements stops once the stored count exceeds 1, so the screen opens at
                // most three times: with 0, then 1, then 2.
                if (!showAchievements(mAchievementRetry + 1)) {
                    notifyConnectionFailed("Achievements not be reshown.");
                }
                break;
            default:
                UnityCallback("_PluginCB_onSignInSucceeded", "");
                break;
        }
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        if (! isInitialized()) {
            debugLog("onConnectionSuspended not initialized: " + cause);
            return;
        }
        // mConnectState is not changed, so a successful reconnect sends the same Unity callback
        // again. With SIGN_IN, that means a second sign-in succeeded message.
        mGoogleApiClient.connect();
    }

    @Override // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        // A failure that arrives while a resolution is already in progress is reported, not
        // resolved again, so the resolution flow cannot loop.
        if (mResolvingConnectionFailure) {
            notifyConnectionFailed("Could not resolve connection.");
            return;
        }
        debugLog("onConnectionFailed: isConnecting[" + mSignInClicked + "] autoStartSignInflow[" + mAutoStartSignInflow + "]");
        // Resolution is tried only for a connect() call or the auto flow. Both flags are cleared
        // first, so a second failure goes to the else branch instead of starting another
        // resolution.
        if (false != mSignInClicked || false != mAutoStartSignInflow) {
            // attempt to resolve the connection failure using BaseGameUtils.
            // the result will be in  Activity#onActivityResult().
            mAutoStartSignInflow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            Activity a = mActivity;
            String msg = PluginDefaults.getString(a, "gamehelper_unknown_error");
            if (!BaseGameUtils.resolveConnectionFailure(a, mGoogleApiClient, result, REQUEST_SIGN_IN, msg)) {
                // could not resolve the connection failure
                debugLog("onConnectionFailed: resolve failed.");
                mResolvingConnectionFailure = false;
                // Failure is reported only when no attempt is still in progress.
                if (mGoogleApiClient.isConnecting() == false) {
                    notifyConnectionFailed("No resolution.");
                }
            }
        } else {
            debugLog("onConnectionFailed: failed.");
            notifyConnectionFailed("Connection failed.");
        }
    }

    private void notifyConnectionFailed(String result) {
        // With NONE, a failed background reconnect from onStart is not reported to Unity.
        switch(mConnectState) {
            case NONE:
                break;
            case ACHIEVEMENTS:
                // Callback names are sent verbatim. The Unity receiver must declare methods with
                // exactly these names, spelling included.
                UnityCallback("_PluginCB_onAchievemtnsFailed", result);
                break;
            default:
            UnityCallback("_PluginCB_onSignInFailed", result);
                break;
        }
    }

    // ===========================================================
    // Activity Callbacks
    // ===========================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        debugLog("onActivityResult requestCode["+requestCode+"] resultCode["+resultCode+"]");
        if (!isInitialized()) {
            debugLog("onActivityResult not initialized.");
            return;
        }
        if (requestCode == REQUEST_SIGN_IN) {
            debugLog("onActivityResult(REQUEST_SIGN_IN): " + resultCode);
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == Activity.RESULT_OK) {
                // mConnectState is kept, so the result of this reconnect goes to the same callback
                // as the attempt that needed resolution.
                mGoogleApiClient.connect();
            } else {
                /* handle activity result error code. */
                notifyConnectionFailed("Sign in failed.");
            }
        } else if (requestCode == REQUEST_ACHIEVEMENTS)  {
            onAchievements(resultCode, data);
        }
    }

    // ===========================================================
    // Common Utility Methods
    // ===========================================================

    /**
     * @return Google Play Game Services API client instance.
     */
    private GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Get the timeout value for GoogleApi connection.
     *
     * @return connection timeout value.
     */
    protected long getGoogleApiTimeout() {
        // This timeout bounds the result callbacks in signOut and loadPlayer. Subclasses can
        // override it together with the unit.
        return 3L;
    }

    /**
     * Get the timeout unit for GoogleApi connection.
     *
     * @return connection timeout unit value.
     */
    protected TimeUnit getGoogleApiTimeoutUnit() {
        return TimeUnit.SECONDS;
    }

    // ===========================================================
    // Authentication / Authorization
    // ===========================================================

    /**
     * process authenticate (sign in) into to GPGS.
     * firstly, you must call {@link #setup} method before calling this method.
     * the result is sent to Unity by "_PluginCB_onSignInSucceeded" or "_PluginCB_onSignInFailed".
     */
    public void authenticate() {
        if (!isInitialized()) {
            debugLog("authenticate not initialized.");
            final Activity a = mActivity;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The sleep runs on the UI thread and delays the failure callback by 500
                        // ms.
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                    UnityCallback("_PluginCB_onSignInFailed", "Must be initialized at first.");
                }
            });
            return;
        }

        debugLog("authenticate");

        /* reset all sign in values. */
        connect();
    }

    /**
     * process sign out method of google play game services.
     * if you didn't authenticate yet, then just does not anything.
     * Unity needs no callback method.
     * You can also divide the login / logout button by the result of {@link #isSignedIn}.
     *
     * @see #isSignedIn() for checking the sign in state.
     */
    public void signOut() {
        signOut(false);
    }

    /**
     * When onlyDisconnect is true, this disconnects without Games.signOut. When false, it signs
     * out of Games and disconnects once that succeeds.
     */
    public void signOut(boolean onlyDisconnect) {
        if (!isInitialized()) {
            debugLog("signOut not initialized.");
            return;
        }
        debugLog("signOut");
        final GoogleApiClient _c = getApiClient();
        final long _t = getGoogleApiTimeout();
        final TimeUnit _tu = getGoogleApiTimeoutUnit();
        if (! _c.isConnected()) {
            debugLog("signOut not connected yet.");
            return;
        }
        // abort is true for onlyDisconnect, and also when Games.signOut throws. In both cases the
        // client is disconnected directly below.
        boolean abort = true;
        if (! onlyDisconnect) {
            abort = false;
            try {
                Games.signOut(_c).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status result) {
                        debugLog("signOut: " + result);
                        mSignInClicked = false;
                        if (result.isSuccess()) {
                            debugLog("signOut disconnect.");
                            // The client is disconnected only on a successful sign-out result.
                            // Otherwise it stays connected.
                            _c.disconnect();
                        }
                    }
                }, _t, _tu);
            } catch (Exception e) {
                debugLog("signOut failed.", e);
                abort = true;
            }
        }
        try {
            if (abort && _c.isConnected()) {
                debugLog("signOut abort.");
                _c.disconnect();
            }
        } catch (Throwable t) {
            // ignore
        }
        // This is cleared immediately and again when the sign-out result arrives.
        mSignInClicked = false;
    }

    /**
     * check if sign in into to GPGS or not.
     *
     * @return if sign in into to GPGS, returns "true". otherwise returns "false".
     */
    public boolean isSignedIn() {
        // "Signed in" here means only that the client is currently connected.
        boolean ret = false;
        if (!isInitialized()) {
            debugLog("isSignedIn not initialized.");
        } else {
            ret = mGoogleApiClient.isConnected();
            debugLog("isSignedIn: ret[" + ret + "]");
        }
        return ret;
    }

    // ===========================================================
    // Player management methods.
    // ===========================================================

    /**
     * returns player's simple JSON info to unity.
     * <p/>
     * [json value]<br/>
     * <code>{
     * "id"     : "{player-id}",
     * "name"   : "{player-name}",
     * "gender" : "{player-gender}"
     * }</code>
     *
     * @return player json data, if failed then returns null.
     */
    private JSONObject toJSON(Player _p) {
        try {
            if (_p == null) {
                debugLog("toJSON : player is null.");
                return null;
            }
            String sid = _p.getPlayerId();
            String name = _p.getDisplayName();
            // Gender is always "unknown". Any exception while building the JSON gives null, which
            // the caller turns into a load failure.
            String gender = "unknown";
            JSONObject json = new JSONObject();
            json.put("id", sid);
            json.put("name", name);
            json.put("gender", gender);
            return json;
        } catch (Exception x) {
            debugLog("toJSON: player json error. " + x.getMessage());
            return null;
        }
    }

    /**
     * check a result value to success.
     *
     * @param activityValue a return value of activity
     * @return returns "true" if success, otherwise returns "false".
     */
    private boolean isActivityResultSuccess(int activityValue) {
        // The one-argument form counts RESULT_CANCELED as success, so simply closing the screen
        // reports success.
        return isActivityResultSuccess(activityValue, true);
    }

    /**
     * check a result value to success.<br/>
     * the game services error result codes (10001 - 10008) are failures,
     * other values except "Activity.RESULT_CANCELED" are success.
     *
     * @param activityValue     a return value of activity
     * @param dismissCanceled   if this value is true, then "Activity.RESULT_CANCELED"
     *                          is treated as success, otherwise as failure.
     * @return returns "true" if success, otherwise returns "false".
     */
    private boolean isActivityResultSuccess(int activityValue, boolean dismissCanceled) {
        boolean ret = true;
        // Only the listed codes fail. Any other value, such as RESULT_FIRST_USER or higher, counts
        // as success.
        switch (activityValue) {
            case Activity.RESULT_OK:
                break;
            case Activity.RESULT_CANCELED:
                ret = dismissCanceled;
                break;
            // game services error result codes
            case 10001:
            case 10002:
            case 10003:
            case 10004:
            case 10005:
            case 10006:
            case 10007:
            case 10008:
                ret = false;
                break;
            default:
                break;
        }
        return ret;
    }

    // ===========================================================
    // Authorization Methods (OAuth2).
    // ===========================================================

    /**
     * returns an OAuth2 access token.
     * this method calls {@link #getAccessToken(String[])} method at inside.
     *
     * @param scope an OAuth2 scope without the "oauth2:" prefix.<br/>
     *              ex) <i>https://www.googleapis.com/auth/games</i><br/>
     * @return access token value, if cannot get value then return empty string("").
     */
    public String getAccessToken(String scope) {
        return getAccessToken(new String[]{scope});
    }

    /**
     * returns an OAuth2 access token.
     * this method calls "getToken()" method of GoogleAuthUtil.
     *
     * @param scopes an OAuth2 scopes without the "oauth2:" prefix,
     *               must specify minimum one array string.<br/>
     *               if you input an invalid scope, then cannot returns value.
     * @return access token value, if cannot get value then return empty string("").
     */
    public String getAccessToken(String[] scopes) {
        // A null or empty array returns "" without contacting the service.
        if (scopes == null || scopes.length < 1) {
            debugLog("getAccessToken invalid arguments: scopes");
            return "";
        }
        if (!isInitialized()) {
            debugLog("getAccessToken not initialized.");
            return "";
        }
        GoogleApiClient _c = getApiClient();
        if (!_c.isConnected()) {
            debugLog("getAccessToken not connected.");
            return "";
        }
        String _token = "";
        String accountName = Games.getCurrentAccountName(_c);
        debugLog("getAccessToken : account=" + accountName);
        // Scopes are space-separated after the "oauth2:" prefix. For example, {"a", "b"} gives
        // "oauth2:a b".
        StringBuffer _s = new StringBuffer("oauth2:");
        if (scopes.length > 0) {
            _s.append(scopes[0]);
            for (int i = 1; i < scopes.length; i++) {
                _s.append(' ').append(scopes[i]);
            }
        }
        debugLog("getAccessToken : scopes=" + _s.toString());
        try {
            // GoogleAuthUtil.getToken blocks on network I/O, so callers must not be on the main
            // thread. Exceptions other than the three caught below propagate to the caller.
            _token = GoogleAuthUtil.getToken(mActivity, accountName, _s.toString());
        } catch (IOException exNC) {
            debugLog("getAccessToken : not connected.", exNC);
        } catch (UserRecoverableAuthException exRA) {
            debugLog("getAccessToken : Google Play Game Services maybe invalid.", exRA);
        } catch (GoogleAuthException exFE) {
            debugLog("getAccessToken : Google authorization has unknown error.", exFE);
        }
        return _token;
    }

    // ===========================================================
    // Methods for Me (aka. own)
    // ===========================================================

    /**
     * load a player info.
     *
     * @param id player id, if id is empty then returns current logged in player.
     * @return always returns true if state is normal,
     * otherwise returns false.
     * this method returns value asynchronously.
     * you must use a response callback method to handle result.
     */
    public boolean loadPlayer(String id) {
        debugLog("loadPlayer id[" + id + "]");
        boolean _ret = false;
        try {
            GoogleApiClient _c = getApiClient();
            long _t = getGoogleApiTimeout();
            TimeUnit _tu = getGoogleApiTimeoutUnit();
            // Before setup(), the client is null. The exception here is caught below, so the call
            // returns false.
            if (!_c.isConnected()) {
                debugLog("loadPlayer not connected.");
                return false;
            }
            // An empty or null id loads the signed-in player. The answer is posted to the UI
            // thread after 500 ms. Any other id is loaded asynchronously with the configured
            // timeout.
            if (_isEmpty(id)) {
                final Player me = Games.Players.getCurrentPlayer(_c);
                if (null == me) {
                    debugLog("current player is null.");
                    return _ret;
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This runs on the UI thread 500 ms later, without blocking it.
                            // Any failure is reported as a load failure with an empty result.
                            succeedLoadPlayer(null, me);
                        } catch(Exception ex) {
                            debugLog("Unknown error occured for current player.", ex);
                            failLoadPlayer(null);
                        }
                    }
                }, 500);
            } else {
                // set result callback
                final String ID = id;
                Games.Players.loadPlayer(_c, id).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
                    @Override
                    public void onResult(Players.LoadPlayersResult result) {
                        Status status = result.getStatus();
                        if (null == status || !status.isSuccess()) {
                            failLoadPlayer(result);
                            return;
                        }
                        PlayerBuffer _list = null;
                        try {
                            _list = result.getPlayers();
                            Player player = null;
                            // Only the first player in the buffer is used. succeedLoadPlayer must
                            // finish before the finally block closes the buffer, because the
                            // player is read from it.
                            if (_list.getCount() > 0) {
                                player = _list.get(0);
                            }
                            debugLog("loadPlayer : " + (player == null ? "(null)" : player.toString()));
                            if (null != player) {
                                succeedLoadPlayer(result, player);
                            } else {
                                debugLog("loadPlayer id[" + ID + "]: No player.");
                                failLoadPlayer(result);
                            }
                        } catch (Exception ex) {
                            debugLog("loadPerson failed: Unknown error: " + ex.toString(), ex);
                            failLoadPlayer(result);
                        } finally {
                            if (_list != null)  try {
                                _list.close();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }, _t, _tu);
            }
            // True means the request was dispatched, or the current player was queued. The result
            // comes later through the Unity callbacks.
            _ret = true;
        } catch (Exception ex) {
            debugLog("loadPlayer failed: Unknown error: " + ex.getMessage(), ex);
        }
        return _ret;
    }

    private void succeedLoadPlayer(Players.LoadPlayersResult result, Player player)  {
        debugLog("succeedLoadPlayer : " + (player == null ? "(null)" : player.toString()));
        // A null player or a JSON error becomes the failure callback, with the same result.
        JSONObject json = toJSON(player);
        if (null == json) {
            failLoadPlayer(result);
            return;
        }
        UnityCallback("_PluginCB_onLoadPlayerSucceeded", json.toString());
    }

    private void failLoadPlayer(Players.LoadPlayersResult result) {
        debugLog("failLoadPlayer : " + result);
        // A null result, as for the current-player path, is sent as an empty string.
        UnityCallback("_PluginCB_onLoadPlayerFailed", (result != null ? result.toString() : ""));
    }


    // ===========================================================
    // Methods for Achievements
    // ===========================================================

    /**
     * to unlock assigned achievement.
     *
     * @param achievementId achievement id to unlock.
     * @return returns true if success otherwise returns false.
     */
    public boolean unlockAchievement(String achievementId) {
        debugLog("unlockAchievement achievementId[" + achievementId + "]");
        boolean _ret = false;
        try {
            if (!isInitialized()) {
                debugLog("unlockAchievement not initialized.");
            } else if (_isEmpty(achievementId)) {
                debugLog("unlockAchievement invalid arguments: achievementId");
            } else {
                GoogleApiClient _c = getApiClient();
                if (!_c.isConnected()) {
                    debugLog("unlockAchievement not connected.");
                } else {
                    // This is sent without waiting. True means the request was issued, not that
                    // the unlock was confirmed.
                    Games.Achievements.unlock(_c, achievementId);
                    _ret = true;
                }
            }
        } catch (Exception ex) {
            debugLog("unlockAchievement failed: Unknown error: " + ex.getMessage(), ex);
        }
        return _ret;
    }

    /**
     * to increment assigned achievement.
     *
     * @param achievementId achievement id to increment.
     * @param step          step of count;
     * @return returns true if success otherwise returns false.
     */
    public boolean incrementAchievement(String achievementId, int step) {
        debugLog("incrementAchievement achievementId["
                + achievementId + "]  step[" + step + "]");
        boolean _ret = false;
        try {
            if (!isInitialized()) {
                debugLog("incrementAchievement not initialized.");
            } else if (_isEmpty(achievementId)) {
                debugLog("incrementAchievement invalid arguments: achievementId");
            } else {
                GoogleApiClient _c = getApiClient();
                if (!_c.isConnected()) {
                    debugLog("incrementAchievement not connected.");
                } else {
                    // step is passed through unchecked, and the return value means only that the
                    // request was sent.
                    Games.Achievements.increment(_c, achievementId, step);
                    _ret = true;
                }
            }
        } catch (Exception ex) {
            debugLog("incrementAchievement failed: Unknown error: " + ex.getMessage(), ex);
        }
        return _ret;
    }

    /**
     * show achievements popup window.
     *
     * @return returns true if success otherwise returns false.
     */
    public boolean showAchievements() {
        return showAchievements(0);
    }

    public long mAchievementTime = 0;
    public int mAchievementRetry = 0;

    private boolean showAchievements(int retry) {
        debugLog("showAchievements : " + isInitialized());
        boolean _ret = false;
        if (!isInitialized()) {
            debugLog("showAchievements not initialized.");
        } else {
            GoogleApiClient _c = getApiClient();
            debugLog("showAchievements : isConnected[" + _c.isConnected() + "] isConnecting["+_c.isConnecting()+"]");
            if (!_c.isConnected()) {
                debugLog("showAchievements not connected.");
            } else {
                try {
                    // onAchievements measures elapsed time from here, and reads the retry count
                    // from the field set on the next line. Both are shared fields, so only the
                    // most recent show is tracked.
                    mAchievementTime = System.currentTimeMillis();
                    mAchievementRetry = retry;
                    Activity a = mActivity;
                    Intent intent = Games.Achievements.getAchievementsIntent(_c);
                    a.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
                    _ret = true;
                } catch (Exception ex) {
                    debugLog("showAchievements failed: Unknown error: " + ex.getMessage(), ex);
                }
            }
        }
        return _ret;
    }

    private void onAchievements(int resultCode, Intent data) {
        debugLog("onAchievemtns : " + resultCode + " intent[" + data + "]");
        // reconnect required
        if (resultCode == 10001) {
            // This only disconnects and skips Games.signOut. It runs before either branch, so the
            // client is disconnected whether the result is reported or retried.
            signOut(true);
            // A 10001 result more than 2000 ms after the screen opened is reported as success with
            // logout true. A quicker one triggers a reconnect and a re-show. For example, opened
            // at t and returned at t+2500 gives logout true; returned at t+800 gives a retry.
            long ptime = System.currentTimeMillis() - mAchievementTime;
            debugLog("onAchievemtns: process=" + ptime + " msec.");
            if (ptime > 2000) {
                UnityCallback("_PluginCB_onAchievemtnsSucceeded", JSON_LOGOUT_TRUE);
            } else {
                if (mAchievementRetry > 1) {
                    debugLog("re-show achievemtns retry out: " + mAchievementRetry);
                    UnityCallback("_PluginCB_onAchievemtnsFailed", "");
                } else {
                    // connect the plugin again to re-show achievements.
                    debugLog("connect to re-show achievemtns.");
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The reconnect starts 500 ms later on the UI thread. It disconnects
                            // first, because onStart's auto-connect may have connected the client
                            // meanwhile, and connect() does nothing on a connected client.
                            mGoogleApiClient.disconnect();
                            connect(ConnectState.ACHIEVEMENTS);
                        }
                    }, 500);
                }
            }
        } else {
            // This branch covers every code except 10001. Success reports logout false.
            if (isActivityResultSuccess(resultCode)) {
                UnityCallback("_PluginCB_onAchievemtnsSucceeded", JSON_LOGOUT_FALSE);
            } else {
                UnityCallback("_PluginCB_onAchievemtnsFailed", "");
            }
        }
    }

    /**
     * These are the payloads of the achievements succeeded callback. logout is true only for the
     * slow 10001 case.
     */
    private static final String JSON_LOGOUT_FALSE = "{\"logout\":false}";
    private static final String JSON_LOGOUT_TRUE = "{\"logout\":true}";
    /**
     * to reset the assigned achievement.
     *
     * @param achievementId achievement id to reset.
     * @return returns true if success otherwise returns false.
     */
    public boolean resetAchievement(String achievementId) {
        debugLog("resetAchievement achievementId[" + achievementId + "]");
        boolean _ret = false;
        try {
            if (!isInitialized()) {
                debugLog("resetAchievement not initialized.");
            } else if (_isEmpty(achievementId)) {
                debugLog("resetAchievement invalid arguments: achievementId");
            } else {
                // This blocks the calling thread for both the token and the HTTP request. Any
                // thrown exception, including a non-2xx status raised by BasicResponseHandler, is
                // caught and returns false.
                String accessToken = getAccessToken(GAMES_SCOPE_URI);
                if (_isEmpty(accessToken)) {
                    debugLog("resetAchievement no access token.");
                } else {
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpPost reset = new HttpPost(GAMES_API_URI + "/achievements/"
                                + achievementId + "/reset?access_token=" + accessToken);
                        // BasicResponseHandler throws for status codes of 300 and above. Reaching
                        // the next lines therefore means the reset request was accepted.
                        String response = httpClient.execute(reset, new BasicResponseHandler());
                        debugLog("resetAchievement[" + achievementId + "] = " + response);
                        _ret = true;
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        } catch (Exception ex) {
            debugLog("resetAchievement failed: Unknown error: " + ex.getMessage(), ex);
        }
        return _ret;
    }

    /**
     * to reset all achievements.
     *
     * @return returns true if success otherwise returns false.
     */
    public boolean resetAchievementAll() {
        debugLog("resetAchievementAll");
        boolean _ret = false;
        try {
            if (!isInitialized()) {
                debugLog("resetAchievementAll not initialized.");
            } else {
                // This behaves like resetAchievement: it is blocking, and any exception or error
                // status leads to false.
                String accessToken = getAccessToken(GAMES_SCOPE_URI);
                if (_isEmpty(accessToken)) {
                    debugLog("resetAchievementAll no access token.");
                } else {
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpPost reset = new HttpPost(GAMES_API_URI
                                + "/achievements/reset?access_token=" + accessToken);
                        String response = httpClient.execute(reset, new BasicResponseHandler());
                        debugLog("resetAchievementAll = " + response);
                        _ret = true;
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        } catch (Exception ex) {
            debugLog("resetAchievement failed: Unknown error: " + ex.getMessage(), ex);
        }
        return _ret;
    }
}
