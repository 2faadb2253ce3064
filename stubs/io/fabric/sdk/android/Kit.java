// Stand-in for Fabric's Kit: the base class of the SDKs that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called by Fabric.with once for each kit it is given. */
    protected void onInit(Context context) {
    }
}
