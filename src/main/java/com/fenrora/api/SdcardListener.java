package com.fenrora.api;

/**
 * For code that must react when the sdcard is mounted or removed.
 */
public interface SdcardListener {

    /**
     * Notification that sdcard status is changed 
     * 
     * @param mounted whether the sdcard is mounted
     */
    void onSdcardStatusChanged(boolean mounted);
}
