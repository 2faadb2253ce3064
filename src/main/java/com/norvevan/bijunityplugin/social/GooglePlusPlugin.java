/*
 * Process-wide singleton that fulfils SocialPlugin with empty callbacks, so registering it leaves
 * the activity's lifecycle unchanged.
 */
package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Google+ plugin: registered with the activity, it has nothing to do in any callback.
 */
public class GooglePlusPlugin implements SocialPlugin {
    /**
     * Created on the first getInstance and then reused. The activity argument is never stored.
     */
    private static GooglePlusPlugin mInstance = null;

    /**
     * Synchronized so that two first calls racing each other still create a single instance.
     */
    public static synchronized GooglePlusPlugin getInstance(Activity currentActivity) {
        if (mInstance == null) {
            mInstance = new GooglePlusPlugin();
        }
        return mInstance;
    }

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
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
