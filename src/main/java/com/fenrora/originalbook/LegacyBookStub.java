/*
 * Declares a package-private class with no fields, methods or behavior.
 */
package com.fenrora.originalbook;

class LegacyBookStub {
}
