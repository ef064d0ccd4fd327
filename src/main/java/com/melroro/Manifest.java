/*
 * Holds one permission-name string, built by joining a fixed prefix to the package name.
 */
package com.melroro;

public final class Manifest {
    public static final class permission {
        /**
         * The concatenation gives "getui.permission.GetuiService.com.melroro".
         */
        public static final String melroro=
                "getui.permission.GetuiService."+"com.melroro";
    }
}
