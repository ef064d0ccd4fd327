/*
 * A file that can also be appended to and can report its size.
 */
package co.valvilio.core.io;

public interface IAppendableFile extends IFile
{
    void append(String text);

    void append(byte[] buf, byte continuousKey);

    void append(byte b);

    long getFileSize();
}
