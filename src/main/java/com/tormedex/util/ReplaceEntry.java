/*
 * Holds one replacement rule: the literal text and its substitute.
 */
package com.tormedex.util;

class ReplaceEntry
{
    String from;

    String to;
};
