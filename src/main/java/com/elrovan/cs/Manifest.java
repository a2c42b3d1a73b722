/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.elrovan.cs;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.elrovan.cs.permission.C2D_MESSAGE";
    }
}
