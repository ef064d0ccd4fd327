package co.valvilio.core.storage;

import co.valvilio.core.io.IFile;
import co.valvilio.core.util.ISerialize;

/**
 * Saves and reads objects of one file.
 *
 * @param <T> Class of the persisted object.
 */
public class FilePersistence<T> {

    /**
     * IO File
     */
    public final IFile file;

    /**
     * File Object serializer
     */
    public final ISerialize<T> serializer;

    public FilePersistence(final IFile file, final ISerialize<T> serializer) {
        this.file = file;
        this.serializer = serializer;
    }
}
