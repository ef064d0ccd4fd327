package co.valvilio.core.io;

import co.valvilio.core.Exceptions.CaughtExceptionManager;
import co.valvilio.core.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * A class providing methods around saving and manipulating basic files and information.
 */
public class AppendableFile implements IAppendableFile{

    public static long stringKey;
    public static char[] stringTable;
    public File file;

    static {
        initStringTable();
        new Logger();
    }

    /**
     * Main constructor taking in a File object
     * @param file - The jFile to save to/read from
     */
    public AppendableFile(File file) {
        if(file==null) throw new NullPointerException(decodeString(0, '\ue4f1', 46).intern());
        this.file = file;
    }

    /**
     * Alternate Constructor taking in a String objecet and converting to a File
     *
     * @param filename - the path of the file
     */
    public AppendableFile(String filename) {
        if(filename==null)throw new NullPointerException(decodeString(0, '\ue4f1', 46).intern());
        this.file = new File(filename);
    }

    /**
     * Sets up the key and table used to decode the class's obfuscated strings.
     */
    public static void initStringTable() {
        stringKey = -5693334212239262476L;
        stringTable = new char[]{};
    }

    /**
     * Decodes an obfuscated string from the string table.
     * Several call sites decode a log message and discard the result.
     */
    public static String decodeString(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (stringTable[offset + index] ^ index * stringKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Appends just the given byte to the end of the file.
     * @param b - the byte to append
     */
    @Override
    public void append(byte b){
        FileOutputStream fos = null;
        try {
            try{
                // Creation file output streams
                fos = new FileOutputStream(file,true);

                // Writes the byte to the file
                fos.write(b);
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(46, '\uf223', 39).intern();
                throw e;
            } finally{
                // Closes the streams
                if(fos != null) fos.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Appends the given string to the end of the file
     * @param contents - the string to append
     */
    @Override
    public void append(String contents){
        Writer writer = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try{
                // Creation file output streams
                writer = new FileWriter(file, true);

                //Writes the string to the file
                writer.write(contents);
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(46, '\uf223', 39).intern();
                throw e;
            } finally{
                // Closes the streams
                if(writer != null) writer.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Appends the given bytes followed by the delimiter to the end of the file,
     * creating the file first if it does not exist.
     * @param contents - the bytes to append
     * @param delimiter - the byte written after the contents
     */
    @Override
    public void append(byte[] contents, byte delimiter){

        FileOutputStream fos = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try{
                // Creation file output streams
                fos = new FileOutputStream(file, true);

                // Writes the contents and delimiter to the file
                fos.write(contents, 0, contents.length);
                fos.write(delimiter);
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(46, '\uf223', 39).intern();
                throw e;
            }  finally{
                // Closes the streams
                if(fos != null) fos.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Deletes the file
     */
    @Override
    public void deleteFile() {
        decodeString(361, '\0', 23).intern();
        if(file.exists()){
            decodeString(384, '\u8759', 35).intern();
            file.delete();
        }else{
            decodeString(419, '\0', 52).intern();
            throw sneakyThrow(new IOException(decodeString(471, '\u12fc', 14).intern()));
        }
    }

    /**
     * returns if the file exists or not
     *
     * @return boolean
     */
    @Override
    public boolean exists() {
        decodeString(485, '\0', 19).intern();
        return file.exists();
    }

    /**
     * Returns the path of the file
     */
    @Override
    public String filePath() {
        return file.getPath();
    }

    /**
     * returns the size of this Binary file on disk
     *
     * @return long
     */
    @Override
    public long getFileSize() {
        return (file != null && file.exists()) ? file.length() : 0;
    }

    /**
     * Returns the last time the file on disk was modified.
     * @return a Long representing the last modified time
     */
    @Override
    public long lastModified(){
        try{
            return file.lastModified();
        }catch(Exception e){
            CaughtExceptionManager.handleException(e);
        }
        return 0;
    }

    /**
     * read method used to read back a string from a file
     *
     * @return The contents from the file
     */
    @Override
    public String read() {
        decodeString(85, '3', 17).intern();

        // at least one char, so that reading an empty file reaches the end
        char[] eol = new char[Math.max(1, (int) file.length())];

        InputStream is = null;
        Reader reader = null;

        try {
            is = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(is));
            Writer write = new StringWriter();

            while (!false) {
                int n = reader.read(eol);
                if (n == -1) {
                    reader.close();
                    is.close();
                    break;
                }
                write.write(eol, 0, n);
            }
            String result = write.toString();
            decodeString(102, '\ue81a', 29).intern();

            return result;
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(131, '\0', 37).intern();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) { }
            try {
                if (is != null) is.close();
            } catch (IOException e) { }
        }
        return null;
    }

    /**
     * readBytes method used to read back multiple Bytes from the disk and return them as a byte array.
     * @return byte[] - an array of returned bytes
     * @throws <code>FileNotFoundException</code>
     */
    @Override
    public byte[] readBytes()throws FileNotFoundException{
        decodeString(168, '\u4a01', 22).intern();
        byte[] array;
        int fileSize = (int) file.length();
        array = new byte[fileSize];
        byte[] buffer = new byte[fileSize];
        InputStream is = new FileInputStream(file);
        try {
            int byteCount = is.read(array, 0, fileSize);
            int byteLeftCount = fileSize - byteCount;
            while (byteCount > 0 && byteLeftCount > 0) {
                byteCount = is.read(buffer, 0, byteLeftCount);
                System.arraycopy(buffer, 0, array, fileSize - byteLeftCount, byteCount);
                byteLeftCount -= byteCount;
            }
            is.close();

        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(190, '\0', 44).intern();
            try{is.close();}catch (IOException ex) {}
            return null;
        } catch (RuntimeException | Error e) {
            try{is.close();}catch (IOException ex) {}
            throw e;
        }

        return array;
    }
    /**
     * Saves a string representation of the provided data object
     * into the file location. This method overwrites any
     * previously saved files.
     * @param data - The file data to be saved as a string
     * @throws IOException
     */
    @Override
    public void save(String data) throws IOException {
        decodeString(234, '\0', 18).intern();
        OutputStream fos = null;

        try {
            decodeString(252, '\uaf63', 35).intern();
            fos = new PrintStream(new FileOutputStream(file));
            ((PrintStream)fos).print(data);
            if (((PrintStream)fos).checkError()) throw new IOException(file.getPath());
        }catch(FileNotFoundException e){
            CaughtExceptionManager.handleException(e);
            decodeString(287, '\u8b1b', 52).intern();
            throw e;
        }finally{
            if(fos != null) fos.close();
        }
    }

    /**
     * Writes the given bytes into the file location. This method
     * overwrites any previously saved files.
     * @param arrayOutputStream - the bytes to write
     * @param start - the index of the first byte to write
     * @param end - the number of bytes written from the start index
     */
    @Override
    public void save(byte[] arrayOutputStream, int start, int end){
        decodeString(339, '\0', 22).intern();
        OutputStream fos = null;
        try {
            try{
                decodeString(252, '\uaf63', 35).intern();
                fos = new FileOutputStream(file);
                ((FileOutputStream)fos).write(arrayOutputStream, start,end);
            }catch(FileNotFoundException e){
                CaughtExceptionManager.handleException(e);
                decodeString(287, '\u8b1b', 52).intern();
                throw e;
            }finally{
                if(fos != null) fos.close();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
