/*
 * Connects a Unity game on Android to the Twitter SDK for login, user lookup, tweeting and crash
 * reporting, and sends every result back to Unity through UnitySendMessage with _PluginCB_ method
 * names. getInstance keeps one instance per process, holding the activity, the target game object
 * and the login flags. setup must run first: it registers the Twitter, TweetUi, TweetComposer and
 * Crashlytics kits with Fabric and sets mInitialized, which login, logout, loadUserWithID, the
 * tweet methods and the crash-report setters check. Login and composer tweets start activities, so
 * the host must pass their results to onActivityResult. Direct tweets use a client subclass that
 * first uploads an image and then posts the status with the returned media id.
 */
package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.twitter.sdk.android.tweetui.TweetUi;
import com.unity3d.player.UnityPlayer;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;

/**
 * TWITTER SDK <br>
 * <br>
 * Unity's Callback <br>
 * _PluginCB_onLoginSucceeded : OAuth by Twitter authorize <br>
 * _PluginCB_onLoginFailed <br>
 * _PluginCB_onLoadUserSucceeded : Twitter user profile <br>
 * _PluginCB_onLoadUserFailed <br>
 * _PluginCB_onTweetSucceeded : Tweet by Twitter Library with image <br>
 * _PluginCB_onTweetFailed <br>
 *
 */
public class TwitterPlugin implements SocialPlugin {

    private static final String LOG_TAG = "TwitterPlugin";
    /**
     * Base URL of the media upload host, read from the system property twitter.upload.url with the
     * public host as fallback. The RestAdapter endpoint and the URL signed in the OAuth header are
     * both built from it, so the two stay in step.
     */
    private static final String UPLOAD_URL_BASE = System.getProperty("twitter.upload.url", "https://upload.twitter.com");

    private static TwitterPlugin mInstance = null;
    /**
     * Static switches shared by every debugLog call. enableLog also selects the RestAdapter log
     * level, and enableVerbose adds stack traces in the two-argument debugLog.
     */
    private static boolean enableLog = true;
    private static boolean enableVerbose = true;

    private Activity mActivity = null;
    private boolean mInitialized = false;				// Flag of twitter initialized
    /**
     * Name of the Unity game object that receives every callback; it is null until setup assigns
     * it.
     */
    private String mGameObject = null;
    private String mKey = null;
    private String mSecret = null;
    /**
     * True from the start of login until a login callback or error; it is only read for logging in
     * handleActivityResult.
     */
    private boolean mIsLogining = false;
    /**
     * A non-null button means a login is pending: handleActivityResult passes the next activity
     * result to it and then clears it.
     */
    private TwitterLoginButton mTwitterLoginButton;
    /**
     * Stops a login outcome being reported twice: each login callback reports only while this is
     * false and then sets it to true.
     */
    private boolean mCallbacked = false;

    static final int REQUEST_AUTH_CONFIG = 140;
    /**
     * Request code used when starting the composer intent; handleActivityResult matches it to
     * report the tweet result.
     */
    static final int REQUEST_TWEET = 601;

    /**
     * TwitterPlugin
     */
    private TwitterPlugin(Activity currentActivity) {

        this.mActivity = currentActivity;
        mInitialized = false;

    }

    /**
     * instance
     * 
     * @param currentActivity
     * @return TwitterPlugin
     */
    public static synchronized TwitterPlugin getInstance(Activity currentActivity) {
        debugLog("TwitterPlugin.getInstance currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));
        // Only the first call creates the instance, so the activity given then is kept; activities
        // passed to later calls are only logged.
        if (mInstance == null) {
            mInstance = new TwitterPlugin(currentActivity);
        }
        return mInstance;
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onBackPressed() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        debugLog("TwitterPlugin [" + requestCode + "] [" + resultCode + "]");
        // The host activity must forward its results here, or login and composer tweets never
        // report back to Unity.
        if (handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    /**
     * Maps null to "" so callers can concatenate or compare without null checks.
     */
    private static String toSS(Object o) {
        return (o == null ? "" : o.toString());
    }

    private static boolean isEmpty(Object o) {
        // True for null and for any object whose toString is empty; for example null and "" give
        // true, while " " gives false.
        return "".equals(toSS(o));
    }

    private static void debugLog(String message) {
        if (enableLog) {
            try {
                // Any Throwable from logging is swallowed so that logging can never break the
                // caller.
                Log.i(LOG_TAG, message);
            } catch (Throwable error) {
                // do nothing
            }
        }
    }

    private static void debugLog(String message, Throwable error) {
        if (enableLog) {
            try {
                StringBuffer msg = new StringBuffer();
                msg.append(message);
                // The stack trace is added only in verbose mode and when an error is given; it is
                // printed into an in-memory StringWriter and appended after a newline.
                if (enableVerbose && (error != null)) {
                    StringWriter sw = null;
                    PrintWriter pw = null;
                    try {
                        sw = new StringWriter(1024);
                        pw = new PrintWriter(sw);
                        error.printStackTrace(pw);
                        msg.append("\n").append(sw.toString());
                    } catch (Exception e) {
                        // do nothing
                    } finally {
                        if (pw != null) {
                            try {
                                pw.close();
                            } catch (Exception ex) {
// do nothing
                            }
                        }
                        if (sw != null) {
                            try {
                                sw.close();
                            } catch (Exception ex) {
// do nothing
                            }
                        }
                    }
                }
                Log.i(LOG_TAG, msg.toString());
            } catch (Throwable t) {
                // do nothing
            }
        }
    }

    /**
     * enableLogging
     *
     * @param value
     */
    public void enableLogging(boolean value, boolean verbose) {
        // The flags are static, so they also apply to upload clients created after this call.
        TwitterPlugin.enableLog = value;
        TwitterPlugin.enableVerbose = verbose;
    }

    /**
     * Sends a message to the Unity game object.
     *
     * @param cb
     * @param messeage
     */
    private void UnityCallback(String cb, String messeage) {
        debugLog("UnityCallback cb[" + cb + "] message[" + messeage + "]");
        // The message goes to the object named in setup; the callback name picks the method that
        // Unity invokes.
        UnityPlayer.UnitySendMessage(this.mGameObject, cb, messeage);
    }

    /**
     * isInitialized
     *
     * @return
     */
    private boolean isInitialized() {
        return mInitialized;
    }

    /**
     * setup
     *
     * @param gameObject
     * @param key
     * @param secret
     * @param userId
     * @param userName
     */
    @SuppressWarnings("deprecation")
    public void setup(String gameObject, String key, String secret, String userId, String userName) {
        // The secret is logged as *** unless it is empty, so its value never appears in the log.
        debugLog("setup gameObject[" + gameObject + "] key[" + key + "]  secret[" + (isEmpty(secret) ? "" : "***") + "]  userId[" + userId + "] userName[" + userName + "]");

        this.mGameObject = gameObject;
        this.mKey = key;
        this.mSecret = secret;

        TwitterAuthConfig authConfig = new TwitterAuthConfig(this.mKey, this.mSecret);
        // Registers the Twitter, TweetUi, TweetComposer, Crashlytics and CrashlyticsNdk kits with
        // the given key and secret; the TwitterCore and Crashlytics calls elsewhere in the class
        // use the kits set up here.
        Fabric.with(mActivity, new Twitter(authConfig), new TweetUi(), new TweetComposer(), new Crashlytics(), new CrashlyticsNdk());

        // Tags later crash reports with the user id and name passed in by the caller.
        Crashlytics.getInstance().core.setUserIdentifier(userId);
        Crashlytics.getInstance().core.setUserName(userName);

        // Set only after Fabric and Crashlytics setup return, so an exception above leaves the
        // plugin uninitialized.
        mInitialized = true;
    }

    // CRASH REPORT

    private String demangleCrashReportKeys(String key) {
        // Returns the key unchanged, so the crash report stores the same key the caller passed.
        return key;
    }

    public void setCrashReportString(String key, String value) {
        debugLog("setCrashReportString 1[" + mInitialized + "]  " + key + "(" + demangleCrashReportKeys(key) + ") = " + value);
        // Before setup, every crash-report setter only writes its log line and stores nothing.
        if (mInitialized) {
            Crashlytics.getInstance().core.setString(demangleCrashReportKeys(key), value);
        }
    }

    public void setCrashReportInt(String key, int value) {
        debugLog("setCrashReportInt 2[" + mInitialized + "]  " + key + "(" + demangleCrashReportKeys(key) + ") = " + value);
        if (mInitialized) {
            Crashlytics.getInstance().core.setInt(demangleCrashReportKeys(key), value);
        }
    }

    public void setCrashReportBool(String key, boolean value) {
        debugLog("setCrashReportBool 3[" + mInitialized + "]  " + key + "(" + demangleCrashReportKeys(key) + ") = " + value);
        if (mInitialized) {
            Crashlytics.getInstance().core.setBool(demangleCrashReportKeys(key), value);
        }
    }

    public void setCrashReportFloat(String key, float value) {
        debugLog("setCrashReportFloat 4[" + mInitialized + "]  " + key + "(" + demangleCrashReportKeys(key) + ") = " + value);
        if (mInitialized) {
            Crashlytics.getInstance().core.setFloat(demangleCrashReportKeys(key), value);
        }
    }

    public void crash() {
        debugLog("crash [" + mInitialized + "]");
        if (mInitialized) {
            // Crashes the app on purpose through Crashlytics, but only after setup.
            Crashlytics.getInstance().core.crash();
        }
    }

    public boolean isCanceled() {
        // Returns fixed values: isCanceled gives false, checkPluginState gives false whatever the
        // waitTime, and pluginState gives 0.
        return false;
    }

    public boolean checkPluginState(float waitTime) {
        return false;
    }

    public int pluginState() {
        return 0;
    }

    /**
     * isLoggedIn
     *
     * @return boolean
     */
    public boolean isLoggedIn() {
        debugLog("isLoggedIn");
        try {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            if (session != null) {
                long id = session.getUserId();
                debugLog("Twitter session : " + id);
                // A session whose user id is 0 or -1 counts as logged out, and any exception
                // during the lookup also gives false.
                if (id != 0 && id != -1) {
                    return true;
                }
            }
        } catch (Exception e) {
            debugLog("Could not find the active twitter session.", e);
        }

        return false;
    }

    /**
     * login
     */
    public void login() {
        // Before setup, login reports failure to Unity at once instead of starting authorization.
        if (!isInitialized()) {
            debugLog("login: must be initialized at first.");
            this.mIsLogining = false;
            this.onLoginFailed(null);
            this.mCallbacked = false;
            return;
        }

        try {
            debugLog("TwitterPlugin.login");
            this.mIsLogining = true;
            this.mCallbacked = false;
            // A fresh, unattached login button is made for each attempt. performClick starts SDK
            // authorization, whose result comes back through onActivityResult and
            // handleActivityResult to the button, which then calls one of the callbacks below.
            mTwitterLoginButton = new TwitterLoginButton(mActivity);
            mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void failure(TwitterException exception) {
                    debugLog("TwitterPlugin.login - failed");
                    mIsLogining = false;
                    // Only the first outcome is reported, even if the SDK calls back more than
                    // once.
                    if (!mCallbacked) {
                        onLoginFailed(exception);
                        mCallbacked = true;
                    }
                }

                @Override
                public void success(Result<TwitterSession> result) {
                    debugLog("TwitterPlugin.login - success");
                    mIsLogining = false;
                    if (!mCallbacked) {
                        onLoginSuccess(result);
                        mCallbacked = true;
                    }
                }
            });
            mTwitterLoginButton.performClick();
        } catch (Throwable e) {
            debugLog("TwitterPlugin.login - error", e);
            this.mIsLogining = false;
            // A throw while starting authorization is reported as a failure; mCallbacked is reset
            // afterwards so the next login can report again.
            this.onLoginFailed(e);
            this.mCallbacked = false;
        }
    }

    private void onLoginSuccess(Result<TwitterSession> result) {
        // The session is not forwarded; Unity gets an empty message and must call isLoggedIn or
        // loadUserWithID for details.
        UnityCallback("_PluginCB_onLoginSucceeded", "");
    }

    private void onLoginFailed(Throwable exception) {
        UnityCallback("_PluginCB_onLoginFailed", "");
    }

    private boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        debugLog("handleActivityResult: requestCode[" + requestCode + "]" + " resultCode[" + resultCode + "] IsLogining[" + this.mIsLogining + "]");

        // While a login button exists, every result goes to it, whatever the request code. The
        // button is then hidden and cleared, so the next result with code 601 reaches the tweet
        // branch.
        if (mTwitterLoginButton != null) {
            debugLog("on login: resultCode[" + resultCode + "]");
            mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
            mTwitterLoginButton.setVisibility(View.GONE);
            mTwitterLoginButton = null;
        } else if (requestCode == TwitterPlugin.REQUEST_TWEET) {
            debugLog("on tweet: resultCode[" + resultCode + "]");
            // Only RESULT_OK from the composer counts as success; a cancel or any other code
            // reports failure.
            if (resultCode == Activity.RESULT_OK) {
                onTweetSucceed();
            } else {
                onTweetFailed();
            }
        } else {
            // Results with other request codes are left unhandled, and the method returns false.
            return false;
        }

        return true;
    }

    /**
     * logout
     */
    public void logout() {
        debugLog("TwitterPlugin.logout");
        // Before setup, logout only logs and the SDK session is left alone.
        if (!isInitialized()) {
            debugLog("logout: must be initialized at first.");
            return;
        }

        // Clear the session data
        TwitterCore.getInstance().logOut();
    }

    /**
     * Retrofit interface for the REST API, created through TwitterApiClient.getService so that
     * requests are signed with the session. loadUserWithID does GET users/show by numeric id, and
     * update posts a form with status and media_ids.
     */
    private interface CustomService {
        @GET("/1.1/users/show.json")
        void loadUserWithID(@Query("user_id") Long userId, Callback<User> callback);

        @POST("/1.1/statuses/update.json")
        @FormUrlEncoded
        void update(@Field("status") String text, @Field("media_ids") String mediaIds, Callback<Tweet> callback);
    }

    /**
     * The upload service lives on a separate host, so it gets its own RestAdapter in
     * MyTwitterApiClient; the image is sent as the multipart part named media.
     */
    private interface UploadService {
        @Multipart
        @POST("/1.1/media/upload.json")
        void upload(@Part("media") TypedByteArray media, Callback<Media> callback);
    }

    /**
     * Created anew for each request from the active session. Standard API services come from the
     * superclass, and the upload service is built on UPLOAD_URL_BASE with an interceptor that adds
     * the OAuth header.
     */
    private class MyTwitterApiClient extends TwitterApiClient {
        private final UploadService mUploadService;

        public MyTwitterApiClient(final TwitterSession session) {
            super(session);

            RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(UPLOAD_URL_BASE).setLogLevel(enableLog ? RestAdapter.LogLevel.BASIC : RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            try {
                                TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
                                TwitterAuthToken authToken = session.getAuthToken();
                                Map<String, String> postParams = new HashMap<String, String>();
                                // The OAuth header is signed for a POST to the upload URL with no
                                // form parameters; the multipart body is left out of the signature
                                // because OAuth 1.0a signs only form-encoded parameters.
                                Map<String, String> auth = authToken.getAuthHeaders(authConfig, "POST",
                                        UPLOAD_URL_BASE + "/1.1/media/upload.json", postParams);
                                String oAuthString = "";
                                // If the SDK gives no Authorization entry, the header is still
                                // added, with an empty value.
                                if (auth.containsKey("Authorization")) {
                                    String val = toSS(auth.get("Authorization"));
                                    Log.i(LOG_TAG, "Authorization value found");
                                    oAuthString = val;
                                }
                                Log.i(LOG_TAG, "Authorization header set");
                                request.addHeader("Authorization", oAuthString);
                            } catch (Exception e) {
                                // If building the header throws, no Authorization header is added
                                // and the request still proceeds.
                                Log.w(LOG_TAG, "intercept request failed.", e);
                            }
                        }
                    }).build();

            mUploadService = restAdapter.create(UploadService.class);
        }

        public CustomService getCustomService() {
            return getService(CustomService.class);
        }

        public UploadService getUploadService() {
            return mUploadService;
        }
    }

    /**
     * Gson mapping of the image block in an upload response; toString gives JSON-like text used in
     * log lines and failure messages.
     */
    private class Image {
        @SerializedName("w")
        public int width;
        @SerializedName("h")
        public int height;
        @SerializedName("image_type")
        public String type;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("{");
            buf.append(" \"w\":" + this.width);
            buf.append(",");
            buf.append(" \"h\":" + this.height);
            buf.append(",");
            buf.append(" \"image_type\":" + "\"" + this.type + "\"");
            buf.append(" }");
            return buf.toString();
        }
    }

    /**
     * Gson mapping of the upload response. mediaIdString is what gets passed on as media_ids, and
     * image prints as its own toString or as null.
     */
    private class Media {
        @SerializedName("media_id")
        public long mediaId;
        @SerializedName("media_id_string")
        public String mediaIdString;
        @SerializedName("size")
        public long size;
        @SerializedName("image")
        public Image image;

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("{");
            buf.append(" \"media_id\":" + this.mediaId);
            buf.append(",");
            buf.append(" \"media_id_string\":" + "\"" + this.mediaIdString + "\"");
            buf.append(",");
            buf.append(" \"size\":" + this.size);
            buf.append(",");
            buf.append(" \"image\":" + this.image);
            buf.append(" }");
            return buf.toString();
        }
    }

    /**
     * loadUserWithID
     *
     * @param userIdStr
     * @return
     */
    public boolean loadUserWithID(final String userIdStr) {
        // A true result only means the request was sent; the profile or failure reaches Unity
        // later through _PluginCB_onLoadUserSucceeded or _PluginCB_onLoadUserFailed.
        debugLog("loadUserWithID userid[" + userIdStr + "]");

        if (!isInitialized()) {
            debugLog("loadUserWithID: must be initialized at first.");
            return false;
        }

        if (!isLoggedIn()) {
            debugLog("loadUserWithID: must be logged in.");
            return false;
        }

        String personid = userIdStr;
        // An empty id falls back to the active session's user, so a null argument with session
        // user 12345 loads "12345"; without a session it returns false.
        if (isEmpty(personid)) {
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            if (session != null) {
                personid = "" + session.getUserId();
            }
            if (isEmpty(personid)) {
                return false;
            }
        }

        try {
            // A non-numeric id throws NumberFormatException, which is caught below and returns
            // false with no Unity callback.
            final Long _userId = Long.parseLong(personid);
            MyTwitterApiClient client = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
            client.getCustomService().loadUserWithID(_userId, new Callback<User>() {
                @Override
                public void success(Result<User> result) {
                    debugLog("loadUserWithID succeed : " + String.valueOf(result.data));
                    // The response is accepted only if the returned user id equals the requested
                    // one.
                    if ((result.data == null) || (_userId.longValue() != result.data.id)) {
                        String msg = "response error: " + result.data.toString();
                        UnityCallback("_PluginCB_onLoadUserFailed", msg);
                        return;
                    }
                    try {
                        // Unity receives id, screen name and a fixed gender, for example
                        // {"id":"12345","name":"someone","gender":"unknown"}.
                        JSONObject json = new JSONObject();
                        json.put("id", toSS(result.data.idStr));
                        json.put("name", toSS(result.data.screenName));
                        json.put("gender", toSS("unknown"));
                        UnityCallback("_PluginCB_onLoadUserSucceeded", json.toString());
                    } catch (Exception e) {
                        debugLog("loadUserWithID: failed to get the login user profile.", e);
                        UnityCallback("_PluginCB_onLoadUserFailed", "" + String.valueOf(_userId));
                    }
                }

                @Override
                public void failure(TwitterException err) {
                    debugLog("loadUserWithID failed : " + err);
                    // An error with no message is sent to Unity as an empty string.
                    String msg = "";
                    if (err != null) {
                        msg = err.getMessage();
                    }
                    UnityCallback("_PluginCB_onLoadUserFailed", msg);
                }
            });
            return true;
        } catch (Exception e) {
            debugLog("Could not get the user profile: " + personid, e);
        }
        return false;
    }

    /**
     * tweet
     *
     * @param title
     * @param message
     * @param link
     * @param url
     * @param mime
     * @return
     */
    public boolean tweet(String title, String message, String link, String url, String mime) {
        // Opens the SDK's tweet composer. A true result only means the intent started; success or
        // failure arrives through onActivityResult with REQUEST_TWEET.
        debugLog("tweet title[" + title + "] message[" + message + "] link[" + link + "] url[" + url + "] mime[" + mime + "]");

        if (!isInitialized()) {
            debugLog("tweet: must be initialized at first.");
            return false;
        }

        if (!isLoggedIn()) {
            debugLog("tweet: must be logged in.");
            return false;
        }

        try {
            TweetComposer.Builder builder = new TweetComposer.Builder(mActivity);
            if (!isEmpty(message)) builder = builder.text(message);
            if (!isEmpty(url) && url.startsWith("file://")) {
                String mediaPath = url.substring("file://".length());
                Uri uri = Uri.fromFile(new File(mediaPath));
                builder = builder.image(uri);
            }
            // A malformed link throws MalformedURLException, which is caught below and gives
            // false.
            if (!isEmpty(link)) builder = builder.url(new URL(link));

            Intent intent = builder.createIntent();
            mActivity.startActivityForResult(intent, TwitterPlugin.REQUEST_TWEET);

            return true;
        } catch (Exception e) {
            debugLog("Could not tweet with UI.", e);
            return false;
        }
    }

    private void onTweetSucceed() {
        UnityCallback("_PluginCB_onTweetSucceeded", "");
    }

    private void onTweetFailed() {
        UnityCallback("_PluginCB_onTweetFailed", "");
    }

    /**
     * tweetDirectWithMedia
     *
     * @param title
     * @param message
     * @param mediaIds
     * @return
     */
    public boolean tweetDirectWithMedia(final String title, final String message, String mediaIds) {

        // Posts a status through the REST API with no UI; true means the request was sent, and the
        // outcome reaches Unity through the tweet callbacks.
        if (!isInitialized()) {
            debugLog("tweetDirect: must be initialized at first.");
            return false;
        }

        if (!isLoggedIn()) {
            debugLog("tweetDirect: must be logged in.");
            return false;
        }

        try {
            MyTwitterApiClient client = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
            // An empty media id string becomes null, so the status is posted as text only.
            final String _ids = !isEmpty(mediaIds) ? mediaIds : null;
            client.getCustomService().update(message, _ids, new Callback<Tweet>() {
                @Override
                public void success(Result<Tweet> result) {
                    debugLog("tweetDirectWithMedia succeed : " + String.valueOf(result.data));
                    // A response counts as success only when the tweet carries an id string.
                    if ((result.data == null) || (isEmpty(result.data.idStr))) {
                        String msg = "response error: " + result.data.toString();
                        UnityCallback("_PluginCB_onTweetFailed", msg);
                        return;
                    }
                    // On success Unity receives the Tweet object's toString text.
                    UnityCallback("_PluginCB_onTweetSucceeded", result.data.toString());
                }

                @Override
                public void failure(TwitterException err) {
                    debugLog("tweetDirectWithMedia failed : " + err, err);
                    String msg = "";
                    if (err != null) {
                        // Unlike loadUserWithID, which sends only the exception message, failures
                        // here send the whole exception text.
                        msg = err.toString();
                    }
                    UnityCallback("_PluginCB_onTweetFailed", msg);
                }
            });
            return true;
        } catch (Exception e) {
            debugLog("tweetDirectWithMedia error: " + message, e);
        }
        return false;
    }

    /**
     * tweetDirect
     *
     * @param title
     * @param message
     * @param link
     * @param url
     * @param mime
     * @return
     */
    public boolean tweetDirect(final String title, final String message, String link, final String url, String mime) {
        debugLog("tweetDirect title[" + title + "] message[" + message + "] link[" + link + "] url[" + url + "] mime[" + mime + "]");

        if (!isInitialized()) {
            debugLog("tweetDirect: must be initialized at first.");
            return false;
        }

        if (!isLoggedIn()) {
            debugLog("tweetDirect: must be logged in.");
            return false;
        }

        try {
            boolean hasImage = (!isEmpty(url) && url.startsWith("file://"));
            if (!hasImage) {
                return this.tweetDirectWithMedia(title, message, null);
            }

            byte[] aBytes;
            TypedByteArray imageData = null;
            try {
                // Decodes the file and re-encodes it as PNG; the quality value has no effect
                // because PNG is lossless. A decode failure is caught and leaves imageData null.
                Bitmap image = BitmapFactory.decodeFile(url.substring("file://".length()));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, bos);
                aBytes = bos.toByteArray();
                imageData = new TypedByteArray("image/png", aBytes);
            } catch (Exception e) {
                debugLog("Could not load the image file: " + url, e);
            }

            // If the image could not be read, the tweet is still posted as text only.
            if (imageData == null) {
                return this.tweetDirectWithMedia(title, message, null);
            }

            MyTwitterApiClient client = new MyTwitterApiClient(TwitterCore.getInstance().getSessionManager().getActiveSession());
            // The upload runs first; its success callback posts the status, so the tweet callbacks
            // fire only after both steps finish.
            client.getUploadService().upload(imageData, new Callback<Media>() {
                @Override
                public void success(Result<Media> result) {
                    debugLog("tweetDirect succeed : " + String.valueOf(result.data));
                    // An upload response with no media id string, or a zero id, is reported as a
                    // failed tweet.
                    if ((isEmpty(result.data.mediaIdString)) || (result.data.mediaId == 0)) {
                        String msg = "response error: " + result.data.toString();
                        UnityCallback("_PluginCB_onTweetFailed", msg);
                        return;
                    }

                    String mediaIds = result.data.mediaIdString;
                    boolean ret = tweetDirectWithMedia(title, message, mediaIds);
                    // tweetDirectWithMedia returns false without calling Unity, so the failure is
                    // reported here to make sure Unity always gets a callback.
                    if (!ret) {
                        String msg = "Tweet failed with media: " + mediaIds;
                        UnityCallback("_PluginCB_onTweetFailed", msg);
                    }
                }

                @Override
                public void failure(TwitterException err) {
                    debugLog("tweetDirect failed : " + err, err);
                    String msg = "";
                    if (err != null) {
                        msg = err.toString();
                    }
                    UnityCallback("_PluginCB_onTweetFailed", msg);
                }
            });
            // True means the upload was sent; the final result arrives later through the tweet
            // callbacks.
            return true;
        } catch (Exception e) {
            debugLog("Failed to tweet : " + url, e);
        }
        return false;
    }
}
