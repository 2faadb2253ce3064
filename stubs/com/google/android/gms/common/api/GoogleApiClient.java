// Stand-in for Google Play services' GoogleApiClient: connect() answers on the main looper from
// the device's state: Play services missing -> SERVICE_MISSING without resolution; no "com.google"
// account -> SIGN_IN_REQUIRED whose resolution is the account chooser; else connected as the
// first such account.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Api> apis = new ArrayList<Api>();
        private final List<Scope> scopes = new ArrayList<Scope>();

        public Builder(Context context) {
            if (context == null) throw new NullPointerException("context");
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            if (api == null) throw new NullPointerException("api");
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            if (scope == null) throw new NullPointerException("scope");
            scopes.add(scope);
            return this;
        }

        /**
         * Play services' Builder.build() throws when no API was added; this stub builds such a
         * client anyway, and Games calls on it then fail in requireConnected because
         * hasApi(Games.API) is false.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api> apis;
    private final List<Scope> scopes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            answerConnect();
        }
    };
    private volatile boolean connecting;
    private volatile String accountName; // non-null while connected

    private GoogleApiClient(Builder b) {
        context = b.context;
        callbacks = new ArrayList<ConnectionCallbacks>(b.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(b.failedListeners);
        apis = new ArrayList<Api>(b.apis);
        scopes = new ArrayList<Scope>(b.scopes);
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        return callbacks.contains(listener);
    }

    /**
     * In Play services, registering callbacks on a client that is already connected calls their
     * onConnected at once; this stub only adds the listener, so it hears nothing until the next
     * successful connect.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        if (!callbacks.contains(listener)) callbacks.add(listener);
    }

    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return failedListeners.contains(listener);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!failedListeners.contains(listener)) failedListeners.add(listener);
    }

    /** Answered on the main looper; does nothing while connected or connecting. */
    public void connect() {
        if (connecting || isConnected()) return;
        connecting = true;
        handler.post(answer);
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void disconnect() {
        handler.removeCallbacks(answer);
        connecting = false;
        accountName = null;
    }

    // For the other stand-ins (Games, Players).

    public Context getContext() {
        return context;
    }

    /** The connected account's name, null when not connected. */
    public String getAccountName() {
        return accountName;
    }

    public boolean hasApi(Api api) {
        return apis.contains(api);
    }

    private void answerConnect() {
        connecting = false;
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            fail(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
            return;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        if (accounts == null || accounts.length == 0) {
            Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
            fail(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser));
            return;
        }
        accountName = accounts[0].name;
        for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
            c.onConnected(null);
        }
    }

    private void fail(ConnectionResult result) {
        accountName = null;
        for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
            l.onConnectionFailed(result);
        }
    }

    @Override
    public String toString() {
        return "GoogleApiClient{apis=" + apis + ", scopes=" + scopes
                + (isConnected() ? ", connected" : connecting ? ", connecting" : ", disconnected") + "}";
    }
}
