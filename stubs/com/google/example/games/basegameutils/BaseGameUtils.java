// Stand-in for the Google Play games samples' BaseGameUtils: resolves a failed connection by
// starting its resolution for result, or shows the given error message.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {
    private BaseGameUtils() {
    }

    /** True when a resolution was started; false when it could not be (the client reconnects) or there is none. */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }
        new AlertDialog.Builder(activity)
                .setMessage(fallbackErrorMessage)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
        return false;
    }
}
