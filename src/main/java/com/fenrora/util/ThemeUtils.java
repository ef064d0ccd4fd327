/*
 * Declares ThemeUtils, an empty public class with no fields or methods.
 */
package com.fenrora.util;

public class ThemeUtils {
}
