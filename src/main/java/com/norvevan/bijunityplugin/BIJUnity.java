package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Package checks and store pages for the plugins.
 */
public class BIJUnity {
    private final Activity mActivity;

    private BIJUnity(Activity activity) {
        this.mActivity = activity;
    }

    public static BIJUnity getInstance(Activity activity) {
        return new BIJUnity(activity);
    }

    /**
     * @return true when the package is installed on the device.
     */
    public boolean checkInstalledPackage(String packageName) {
        try {
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of the package.
     *
     * @return true when the store activity was started.
     */
    public boolean invokeStore(String packageName) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
