/*
 * Static helpers for local files: existence checks, copying, listing, deleting, size and timestamp
 * queries, reading a file into a string, and writing text or bytes after ensuring the directory
 * exists. Most methods catch failures and report them through a return value such as false, 0 or
 * null instead of throwing. A static initializer sets the seed and table used by decodeText, which
 * builds strings by XOR, then creates a Logger.
 */
package co.valvilio.core.io;

import co.valvilio.core.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.TreeSet;

public class FilesHelper
{
    public FilesHelper() { }

    /**
     * Return a boolean value indicate the file exists in the directory ot not:
     * If true is returned, file exists; else, it's not.
     * @param filePath
     * @return boolean
     */
    public static boolean exists(String filePath)
    {
        return (new File(filePath)).exists();
    }

    /**
     * Copy a file by FileInputStream().read
     */
    public static void copyFile(File src, File dest) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dest);

        // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
        // loop.
        byte[] buf = new byte[1024];
        int len;

        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);

        in.close();
        out.close();
    }

    public static long xorSeed;
    public static char[] xorTable;

    static
    {
        initConstants();
        new Logger();
    }

    public static void initConstants()
    {
        xorSeed = 2267360147095570412L;
        xorTable = new char[] {};
    }

    /**
     * Returns the names of the direct children in natural String order. It returns null if listing
     * fails, for example when listFiles yields null because the path is not a directory.
     */
    public static TreeSet<String> getSortedDirectoryContents(String parentPath)
    {
        try {
            File parentFile = new File(parentPath);
            File[] files = parentFile.listFiles();
            TreeSet<String> filesList = new TreeSet<String>();

            for (File file : files) {
                filesList.add(file.getName());
            }

            return filesList;
        } catch (Exception ex) {
        }

        return null;
    }

    public static boolean deleteFile(String parentPath, String fileName)
    {
        try {
            File file = new File(parentPath, fileName);

            return file.delete();
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Returns 0 both for an empty file and for a missing one, because File.length gives 0 in that
     * case.
     */
    public static long getFileSize(String parentPath, String fileName)
    {
        try {
            File file = new File(parentPath, fileName);

            return file.length();
        } catch (Exception ex) {
        }

        return 0;
    }

    /**
     * Returns 0 when the file is missing or its time cannot be read.
     */
    public static long lastModified(String parentPath, String fileName)
    {
        File file = new File(parentPath, fileName);

        return file.lastModified();
    }

    /**
     * This method read file content and return a string value
     */
    public static String readFromFile(String filePath, String fileName)
    {
        String fileContent;
        File logFile = new File(filePath, fileName);
        // The buffer is sized from the file length, and the bytes are turned into text with the
        // platform default charset.
        byte[] bytes = new byte[(int) logFile.length()];
        InputStream in;

        try {
            in = new FileInputStream(logFile);

            in.read(bytes);
            in.close();

            fileContent = new String(bytes);

            return fileContent;
        } catch (FileNotFoundException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns true if the path already exists. mkdir creates only the last level, so a missing
     * parent makes this return false.
     */
    public static boolean createDirectory(String path)
    {
        try {
            File folder = new File(path);

            if (folder.exists()) {
                return true;
            }

            return folder.mkdir();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Overwrites any existing file. PrintStream does not throw on write errors, so checkError is
     * the only sign of failure and sets the returned status.
     */
    public static boolean writeToFileWithStatus(String path, String filename, String contents) throws IOException
    {
        boolean status;
        createDirectory(path);

        File file = new File(path, filename);
        OutputStream output = null;

        try {
            output = new PrintStream(new FileOutputStream(file));
            ((PrintStream) output).print(contents);

            status = !((PrintStream) output).checkError();
        } catch (FileNotFoundException ex) {
            status = false;
            decodeText(0, '\u1f3d', 29).intern();
        } finally {
            if (output != null) {
                output.close();
            }
        }

        return status;
    }

    public static boolean writeToFileWithStatus(String path, String filename, byte[] contents)
    {
        boolean status;
        createDirectory(path);

        File file = new File(path, filename);
        OutputStream output = null;

        // The status becomes true only after the whole array is written; a failure to close
        // afterward does not change it.
        try {
            output = new FileOutputStream(file);
            output.write(contents);

            status = true;
        } catch (FileNotFoundException ex) {
            status = false;
            decodeText(71, '\u6ba3', 41).intern();
        } catch (IOException ex) {
            status = false;
            decodeText(112, '\ub7c6', 31).intern();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    decodeText(29, '\0', 42).intern();
                }
            }
        }

        return status;
    }

    /**
     * Each output character is xorTable[offset + i] XOR (i times xorSeed) XOR key, cut to 16 bits,
     * so offset plus length must stay within xorTable.
     */
    public static String decodeText(int offset, char key, int length)
    {
        char[] text = new char[length];

        for (int i = 0; i < length; i++) {
            text[i] = (char) (int) (xorTable[offset + i] ^ i * xorSeed ^ key);
        }

        return new String(text);
    }
}
