package co.valvilio.core.storage;

/**
 * Persistence interface for saving and reading persistence to non volatile storage.
 * <p/>
 *
 * @param <T> Type of the persisted object.
 */
public interface IPersistence<T> {
    /**
     * Delete.
     * <p/>
     */
    void delete();

    /**
     * Get the last persisted timestamp.
     *
     * @return Last persisted timestamp.
     */
    long lastSavedTimestamp();

    /**
     * Read the last stored object.
     *
     * @return the stored object.
     */
    T read();

    /**
     * Save an object.
     *
     * @param data Data to save.
     */
    void save(final T data);

}
