// Stand-in for Twitter Kit's TwitterCore kit: the auth config it was set up with, the session manager, logOut().
package com.twitter.sdk.android.core;

import android.content.Context;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    private static volatile TwitterCore instance;

    private final TwitterAuthConfig authConfig;
    private final SessionManager sessionManager = new SessionManager();

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /** The TwitterCore that Fabric.with initialised last. */
    public static TwitterCore getInstance() {
        TwitterCore core = instance;
        if (core == null) {
            throw new IllegalStateException("Must initialize Fabric with Twitter before using TwitterCore.");
        }
        return core;
    }

    @Override
    protected void onInit(Context context) {
        instance = this;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Forgets the logged-in account. */
    public void logOut() {
        sessionManager.setActiveSession(null);
    }
}
