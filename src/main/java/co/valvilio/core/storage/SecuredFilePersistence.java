package co.valvilio.core.storage;

import co.valvilio.core.io.SecuredFile;
import co.valvilio.core.util.SerializeUtility;

/**
 * Save and read from a secured file.
 *
 * @param <T> Reference to class being persisted.
 */
public class SecuredFilePersistence<T> extends FilePersistence<T> {

    /**
     * Construct a Secured File persisting object.
     *
     * @param filePath   An absolute or relative path.
     * @param secureFile Second argument passed to the {@link SecuredFile}.
     */
    public SecuredFilePersistence(final String filePath, final String secureFile) {
        super(new SecuredFile(filePath, secureFile), new SerializeUtility<T>());
    }

}
