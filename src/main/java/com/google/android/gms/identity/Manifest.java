/*
 * Exposes the same cloud-to-device message permission name under this package.
 */
package com.google.android.gms.identity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galnetra.sailormoondrops.permission.C2D_MESSAGE";
    }
}
