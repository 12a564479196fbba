/*
 * Holds one permission name string as a constant for code to use.
 */
package com.quavetro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quavetro.permission.C2D_MESSAGE";
    }
}
