package co.valvilio.core.io;

import java.util.Set;

public interface IRestrictedFolder<T extends IRestrictedFolderItem>
{
    /**
     * Removes the first object added to this folder and returns a reference
     * to the removed object
     * @return The object that was removed or null if the list is empty.
     */
    T remove();

    T peek();

    /**
     * Returns an object for a given unique id. For sub classes to specify appropriate
     * id types, this method is marked to return T.
     * @param id
     * @return
     */
    T peek(String id);

    void silentRemove();

    T remove(String id);

    /**
     * Returns an existing object which is same as the passed object
     * @param object
     * @return
     */
    T remove(T object);

    void silentRemove(String id);

    void silentRemove(T object);

    String put(T value);

    boolean contains(String id);

    boolean contains(T value);

    String getOldestValidKey();

    String getOldestKey();

    Set<String> validKeysSet();

    Set<String> keysSet();

    String replace(T value);

    String replace(T object, String currentKey);
}
