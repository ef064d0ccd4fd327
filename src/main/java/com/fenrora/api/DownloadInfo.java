package com.fenrora.api;

/**
 * A bundle for downloading
 */
public interface DownloadInfo {

    /**
     * @return the file size
     */
    long getFileSize();

    /**
     * Return the file name
     */
    String getFilename();

    /**
     * Sets the file name
     * @param filename the file name
     */
    void setFilename(String filename);

    /**
     * Return the target file path
     */
    String getFilepath();

    /**
     * Sets the  target file path
     * @param filepath the file path
     */
    void setFilepath(String filepath);

    /**
     * Return the task id
     */
    long getTaskId();

    /**
     * Sets the task id
     */
    void setTaskId(long taskId);

    /**
     * Return the id
     */
    long getId();

    /**
     * Sets the id
     * @param id the id
     */
    void setId(long id);

    /**
     * Return the state
     */
    int getState();

    /**
     * Sets the state
     * @param state the state
     */
    void setState(int state);
    
    /**
     * @return the download target type
     */
    int getType();
    
    /**
     * Sets the download type
     * @param type the download type
     */
    void setType(int type);
    
    /**
     * Return the download link
     */
    String getHref();
}
