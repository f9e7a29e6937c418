/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.quaritec.terror.zombies;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quaritec.terror.zombies.permission.C2D_MESSAGE";
    }
}
