package co.valvilio.core.util;

import android.content.ContextWrapper;

/**
 * Holder of the Android context the library works in.
 */
public interface IContext
{
    ContextWrapper getContext();
}
