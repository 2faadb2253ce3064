// Stand-in for Fabric's entry point: with(...) initialises the kits it is given, in order.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onInit(context);
        }
    }
}
