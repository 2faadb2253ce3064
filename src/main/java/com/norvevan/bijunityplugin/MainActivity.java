/*
 * Launcher activity that adds a Play services availability check after BaseActivity's own
 * creation.
 */
package com.norvevan.bijunityplugin;

import android.os.Bundle;

/**
 * The game's launcher activity.
 */
public class MainActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPlayServices();
    }
}
