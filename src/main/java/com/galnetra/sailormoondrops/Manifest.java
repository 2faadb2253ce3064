/*
 * Holds the permission name string used for this package's C2D messages.
 */
package com.galnetra.sailormoondrops;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.galnetra.sailormoondrops.permission.C2D_MESSAGE";
    }
}
