package co.valvilio.core.storage;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.io.IAppendableFile;
import co.valvilio.core.log.ILogger;
import co.valvilio.core.log.Logger;
import co.valvilio.core.util.ISerialize;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An appending file storage system, stores parts separated by a delimiter.
 * <p/>
 * see {@link #read()}
 * <p/>
 *
 * @param <T> Class of objects defined in file.
 */
public class AppendableFilePersistence<T> implements IAppendablePersistence<T> {

    public static long key;
    public static final ILogger logger;

    public static void initKey() {
        key = 25017037119485749L;
    }

    /**
     * Decodes an encoded string; the first character is the seed for the remaining ones.
     */
    public static String decrypt(String s) {
        char[] chars = s.toCharArray();
        char first = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; ++i) {
            result[i - 1] = (char) (chars[i] ^ i * first ^ key);
        }
        return new String(result);
    }

    static {
        initKey();
        logger = new Logger();
    }

    /**
     * IO File
     */
    public IAppendableFile file;

    /**
     * File Object serializer
     */
    public ISerialize<T> serializer;

    public final char delimeter;

    /**
     * Construct an {@link AppendableFilePersistence} Object.
     *
     * @param filePath      File to write the values to.
     * @param serializer    Serializer used to encode or decode objects.
     * @param partSepparate Character seperating parts
     */
    public AppendableFilePersistence(final IAppendableFile filePath, final ISerialize<T> serializer, final char partSepparate) {
        if (filePath == null | serializer == null) {
            throw new NullPointerException(decrypt("").intern());
        }
        this.file = filePath;
        this.serializer = serializer;
        this.delimeter = partSepparate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void append(final T data) {
        // Log message and argument, evaluated without logging.
        decrypt("").intern();
        this.file.filePath();
        if (data == null) {
            throw new NullPointerException(decrypt("").intern());
        }
        final byte[] bytes = this.serializer.toBytes(data);
        if (null != bytes) {
            this.file.append(
                    bytes
                    ,
                    (byte) this.delimeter
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void append(final List<T> data) {
        // Log message and argument, evaluated without logging.
        decrypt("").intern();
        this.file.filePath();
        if (data == null) {
            throw new NullPointerException(decrypt("").intern());
        }
        int index = 0;
        while (!(index >= data.size())) {
            this.append(data.get(index));
            ++index;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete() {
        if (this.file.exists()) {
            try {
                // Log message and argument, evaluated without logging.
                decrypt("").intern();
                this.file.filePath();
                this.file.deleteFile();
            } catch (IOException e) {
                CaughtExceptionManager.handleException(e);
                decrypt("").intern();
                this.file.filePath();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<T> read() {
        try {
            final List<T> result = new ArrayList<T>();
            // Log message and argument, evaluated without logging.
            decrypt("").intern();
            this.file.filePath();
            if (!this.file.exists()) {
                throw new FileNotFoundException(decrypt("").intern() + this.file.filePath());
            }
            final byte[] bytes = this.file.readBytes();
            if (bytes != null) {
                int start = 0;
                for (int position = 0; position < bytes.length; ++position) {
                    if (bytes[position] == this.delimeter) {
                        final byte[] part = Arrays.copyOfRange(bytes, start, position);
                        result.add(this.serializer.fromBytes(part));
                        start = position + 1;
                    }
                }
                return result;
            }
            decrypt("").intern();
            this.file.filePath();
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getFileSize() {
        if (this.file != null && this.file.exists()) {
            return this.file.getFileSize();
        }
        return 0L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastSavedTimestamp() {
        return this.file.lastModified();
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
