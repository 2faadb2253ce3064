// Stand-in for Google Play services' GoogleAuthUtil: hands out an OAuth access token for a
// "com.google" account the device has.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /** A fresh random token (a UUID without dashes) for a device account; else GoogleAuthException. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (scope == null || scope.length() == 0) throw new GoogleAuthException("No scope given.");
        if (accountName != null) {
            for (Account a : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
                if (accountName.equals(a.name)) {
                    return UUID.randomUUID().toString().replace("-", "");
                }
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }
}
