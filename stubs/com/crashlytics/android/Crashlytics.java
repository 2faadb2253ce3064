// Stand-in for the Crashlytics kit: getInstance() is the kit Fabric.with initialised; core keeps the crash-report data.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static volatile Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        Crashlytics kit = instance;
        if (kit == null) {
            throw new IllegalStateException("Must initialize Fabric with Crashlytics before using it.");
        }
        return kit;
    }

    @Override
    protected void onInit(Context context) {
        instance = this;
    }
}
