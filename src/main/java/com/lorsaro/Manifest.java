/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.lorsaro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorsaro.permission.C2D_MESSAGE";
    }
}
