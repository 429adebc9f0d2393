/*
 * Constant holding the app's C2D_MESSAGE permission string for use in code.
 */
package com.zendarex.bluffwars.lib;

public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE="com.zendarex.bluffwars.permission.C2D_MESSAGE";
    }
}
