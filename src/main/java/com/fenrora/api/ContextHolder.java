package com.fenrora.api;

import android.content.Context;

/**
 * A context holder
 */
public interface ContextHolder {

    /**
     * Get the context 
     */
    Context getContext();

    /**
     * Pairs with getContext. Each implementer decides what release frees.
     */
    void release();
}
