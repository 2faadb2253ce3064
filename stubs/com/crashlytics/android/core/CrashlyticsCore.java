// Stand-in for CrashlyticsCore: keeps the user and the keys a crash report carries, logs each one under the
// tag "Crashlytics", and crash() throws a RuntimeException whose message is that report.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    private String userIdentifier;
    private String userName;
    private final Map<String, Object> keys = new LinkedHashMap<String, Object>();

    public synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "setUserIdentifier " + identifier);
    }

    public synchronized void setUserName(String name) {
        userName = name;
        Log.i(TAG, "setUserName " + name);
    }

    public void setString(String key, String value) {
        put("setString", key, value);
    }

    public void setInt(String key, int value) {
        put("setInt", key, value);
    }

    public void setBool(String key, boolean value) {
        put("setBool", key, value);
    }

    public void setFloat(String key, float value) {
        put("setFloat", key, value);
    }

    private synchronized void put(String setter, String key, Object value) {
        keys.put(key, value);
        Log.i(TAG, setter + " " + key + " = " + value);
    }

    public synchronized void crash() {
        throw new RuntimeException("Forced crash. user=" + userIdentifier + " name=" + userName + " keys=" + keys);
    }
}
