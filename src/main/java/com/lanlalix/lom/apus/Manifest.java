/*
 * Holds the package-scoped C2D_MESSAGE permission name as one string constant.
 */
package com.lanlalix.lom.apus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanlalix.lom.apus.permission.C2D_MESSAGE";
    }
}
