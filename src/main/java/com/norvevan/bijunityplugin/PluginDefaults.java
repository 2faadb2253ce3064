/*
 * Reads the app's defaults from its Context on every call and caches nothing. The app label serves
 * as both name and title. The system ok and cancel strings become the button texts. The
 * application icon serves as the small icon and, once decoded, as the large icon bitmap.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The app's own defaults for notifications and dialogs: its name, icon and button texts.
 */
public class PluginDefaults {
    private final Context mContext;

    private PluginDefaults(Context context) {
        this.mContext = context;
    }

    public static PluginDefaults getInstance(Context context) {
        return new PluginDefaults(context);
    }

    public String getAppName() {
        return mContext.getPackageManager().getApplicationLabel(mContext.getApplicationInfo()).toString();
    }

    public String getTitle() {
        return getAppName();
    }

    public String getOk() {
        return mContext.getString(android.R.string.ok);
    }

    public String getCancel() {
        return mContext.getString(android.R.string.cancel);
    }

    public int getAppIconRes() {
        return mContext.getApplicationInfo().icon;
    }

    public int getAppSmallIconRes() {
        return getAppIconRes();
    }

    public Bitmap getAppLargeIconBitmap() {
        return BitmapFactory.decodeResource(mContext.getResources(), getAppIconRes());
    }

    /**
     * @return the app's string resource of that name, or "" when there is none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string of that name exists, so an unknown name yields ""
        // instead of an exception.
        return (id == 0) ? "" : context.getString(id);
    }
}
