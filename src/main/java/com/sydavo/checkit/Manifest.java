/*
 * Defines the custom C2D_MESSAGE permission name as a string constant.
 */
package com.sydavo.checkit;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sydavo.checkit.permission.C2D_MESSAGE";
    }
}
