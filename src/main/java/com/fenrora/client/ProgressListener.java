/*
 * Callback that receives the cumulative number of bytes read so far.
 */
package com.fenrora.client;

public interface ProgressListener {
    void onProgress(long downloaded);
}
