/*
 * Operations on one file: check whether it exists, save or read text or bytes, delete it, and give
 * its path and last modification time.
 */
package co.valvilio.core.io;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface IFile
{
    boolean exists();

    void save(String text) throws IOException;

    void save(byte[] buf, int size, int flag);

    String read();

    byte[] readBytes() throws FileNotFoundException;

    void deleteFile() throws IOException;

    String filePath();

    long lastModified();
}
