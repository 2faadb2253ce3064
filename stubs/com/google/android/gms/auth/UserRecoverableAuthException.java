// Stand-in for Google Play services' UserRecoverableAuthException: an auth failure the user can fix.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    private static final long serialVersionUID = 1L;

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
