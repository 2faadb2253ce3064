package com.norvevan.bijunityplugin.gcm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows a push in an AlertDialogFragment; the fragment finishes this activity when it closes. When Android recreates
 * the activity, it restores the fragment too.
 */
public class AlertDialogActivity extends FragmentActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            AlertDialogFragment.newInstance(this, this.getIntent()).show(this.getSupportFragmentManager(), "AlertDialogFragment");
        }
    }
}
