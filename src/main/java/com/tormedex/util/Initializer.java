/*
 * Declares a static init hook that takes a Context and does nothing.
 */
package com.tormedex.util;

import android.content.Context;

public class Initializer
{
    public static void init(final Context ctx)
    {
    }
}
