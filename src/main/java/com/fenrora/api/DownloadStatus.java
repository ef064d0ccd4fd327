package com.fenrora.api;

/**
 * A download status item
 */
public interface DownloadStatus {

    /**
     * Set a state
     * @param state the state
     */
    void setState(int state);
    
    /**
     * @return the state value
     */
    int getState();
    
    /**
     * Set the progress size
     * @param size the size
     */
    void setSize(long size);
    
    /**
     * @return the size
     */
    long getSize();
    
    /**
     * @return the label
     */
    String getLabel();
}
