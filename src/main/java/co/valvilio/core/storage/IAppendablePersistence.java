package co.valvilio.core.storage;

import java.util.List;

/**
 * Persistence interface for appending and reading persistence to non volatile storage.
 * <p/>
 *
 * @param <T> Type of the persisted objects.
 */
public interface IAppendablePersistence<T> {

    /**
     * Append an object.
     *
     * @param data Data to save.
     */
    void append(final T data);

    /**
     * Append a list of objects.
     *
     * @param data Data to save.
     */
    void append(final List<T> data);

    /**
     * Delete the persisted data.
     * <p/>
     */
    void delete();

    /**
     * Get the size of the persisted files in bytes.
     *
     * @return The file size of the files in bytes.
     */
    long getFileSize();

    /**
     * Get the last persisted timestamp.
     *
     * @return Last persisted timestamp.
     */
    long lastSavedTimestamp();

    /**
     * Read an {@link List} of objects from persistent storage.
     *
     * @return a List of T type objects.
     */
    List<T> read();

}
