// Stand-in for Crashlytics' NDK kit (native crash reports): nothing calls into it, so it only has to be a kit.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
