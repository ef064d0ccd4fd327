/*
 * Holds a single custom permission name as a string constant.
 */
package com.fenrora;

public final class Manifest {

    public static final class permission {
        public static final String melroro = "getui.permission.GetuiService.com.melroro";

    }
}
