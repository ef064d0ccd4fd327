/*
 * Declares an empty package-private class with no members.
 */
package com.fenrora.originalbook;

class Bookinfo {
}
