/*
 * Gives cursor-based, forward-reading access to either a plain file or one member of a zip archive
 * addressed as "archive.zip#member", plus static helpers that write, append, read whole files,
 * rename, delete recursively and extract zip entries or whole folders to disk. getRandomFile
 * builds the instance and calls reopen, which opens the stream and records the size. locate and
 * read then move offset forward, and moving backward goes through reopen again. Error text lives
 * in one static field shared by every instance and static call, and is set by getRandomFile,
 * locate and read.
 */
package com.fenrora.util;

import android.content.Context;

import com.dravirio.util.PLog;

import de.innosystec.unrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Vector;

import org.amse.ys.zip.LocalFileHeader;
import org.amse.ys.zip.ZipEntry;
import org.amse.ys.zip.ZipFile;

public class RandomFile {
    static final String TAG = "RandomFile";

    /**
     * Static, so every instance and getLastMessage/getMessage see the message from whichever call
     * set it last.
     */
    private static String message = null;
    private boolean opened = false;
    /**
     * Counts bytes consumed from is since the last reopen; locate and read keep it in step with
     * the stream.
     */
    private int offset = 0;
    /**
     * Stays -1 until reopen finds something to open; sizes are narrowed to int.
     */
    private int filesize = -1;
    private String fullpath;
    private InputStream is;

    private LocalFileHeader entry = null;
    private ZipFile zipfile = null;

    private RandomFile(String fullpath) {
        this.fullpath = fullpath;
        // The match ignores case and uses the first ".zip#". For "/sd/a.ZIP#dir/b.txt", index+4
        // keeps "/sd/a.ZIP" as the archive and index+5 skips the '#', giving "dir/b.txt".
        int index = fullpath.toLowerCase().indexOf(".zip#");
        if (index > -1) {
            String zipname = fullpath.substring(0, index + 4);
            String entryname = fullpath.substring(index + 5);
            try {
                zipfile = new ZipFile(zipname);
                entry = zipfile.getEntry(entryname);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get randonfile by full path.
     * 
     * @param fullpath
     * @return the opened file, or null if opening failed (see getLastMessage()).
     */
    public final static RandomFile getRandomFile(String fullpath) {
        RandomFile randomfile = null;
        try {
            message = null;
            randomfile = new RandomFile(fullpath);
            // A missing file or a folder leaves opened false without throwing, so a non-null
            // instance can come back on which locate and read fail.
            randomfile.reopen();
        } catch (Exception e) {
            message = e.getMessage();
            randomfile = null;
        }
        return randomfile;
    }

    public final static String getLastMessage() {
        return message;
    }

    /**
     * (re)open the file.
     * 
     * @throws Exception
     */
    private void reopen() throws Exception {
        // Cursor state is reset first, so if opening throws, the instance reads as not opened.
        opened = false;
        offset = 0;
        filesize = -1;
        if (entry != null) {
            // Only the stream is closed; zipfile stays open because it supplies the fresh stream.
            closestream();
            filesize = (int) entry.getTotalSize();
            is = zipfile.getInputStream(entry.getEntryName());

            opened = true;
        } else {
            // Closes the old stream and any archive the constructor opened before falling back to
            // a plain file.
            this.close();
            File file = new File(fullpath);
            if (file != null && file.exists() && file.isFile()) {
                filesize = (int) file.length();
                is = new FileInputStream(file);
                opened = true;
            }
        }
    }

    public void closestream() {
        if (is != null) {
            try {
                // is is cleared only when close succeeds.
                is.close();
                is = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        closestream();
        if (zipfile != null) {
            try {
                zipfile.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reading from this stream directly bypasses offset, so later locate and read calls would work
     * from a wrong position.
     */
    public InputStream getInutstream() {
        return is;
    }

    /**
     * locate the file cursor.<br>
     * Skips forward; moving backward reopens the file and skips from the start.
     * 
     * @param location start from 0.
     * @return true if success.
     */
    public boolean locate(long location) {
        // A location equal to filesize is accepted, which places the cursor at the end.
        if ((!opened) || (location > filesize)) {
            return false;
        }

        if (location > offset) {
            try {
                while (offset < location) {
                    // skip may move fewer bytes than asked, so the loop asks again for the rest.
                    // Example: offset 100 and location 5000 with a 4096-byte skip gives offset
                    // 4196, then 804 more are requested.
                    int skip=(int)is.skip(location - offset);
                    if (skip <= 0) {
                        break;
                    }
                    offset+=skip;
                }
                // If skip stops early, false is returned and offset stays where the stream
                // actually is.
                return offset == location;
            } catch (IOException ex) {
                setMessage(ex.getMessage());
            }
        } else if (location < offset) {
            try {
                // A stream cannot go back, so reopen resets offset to 0 and the recursive call
                // skips forward from the start.
                reopen();
                return locate(location);
            } catch (Exception e) {
                setMessage(e.getMessage());
            }
        } else {
            return true;
        }

        return false;
    }

    public int getLocation() {
        return offset;
    }

    public int getLength() {
        return filesize;
    }

    /**
     * read data from file.<br>
     * The returned data may be less than size, default maybe null in case of any
     * exception.
     * 
     * @param size
     * @return
     */
    public byte[] read(int size) {
        byte[] b = null;
        if ((opened) && (offset <= filesize)) {
            try {
                // Clamps the request to what remains: filesize 10, offset 8, size 5 gives max 2.
                // At the end, max is 0, the read returns 0 and an empty array comes back rather
                // than null.
                int max = Math.min(size, filesize - offset);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte buffer[] = new byte[max];

                int count = max;
                // Repeats until max bytes are in or the stream returns no more, so a short result
                // means the stream ended early.
                while (true) {
                    int read = is.read(buffer, 0, count);
                    if (read > 0) {
                        baos.write(buffer, 0, read);
                        count -= read;
                        if (count <= 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                baos.close();
                b = baos.toByteArray();
                // offset advances by the bytes actually returned, not by size.
                offset += b.length;

                // A successful read clears the shared message.
                setMessage(null);
            } catch (IOException ex) {
                b = null;
                setMessage(ex.getMessage());
            }
        }
        return b;
    }

    /**
     * read data from file.<br>
     * The returned data may be not what u want, default maybe -1 in case of eof
     * or any exception.
     * 
     * @return
     */
    public int read() {
        int i = -1;
        byte[] bs = read(1);
        if (bs != null && bs.length == 1) {
            // Masking gives 0..255, so a 0xFF byte reads as 255 and -1 stays reserved for end or
            // error.
            i = bs[0] & 0xff;
        }
        return i;
    }

    private void setMessage(String m) {
        message = m;
    }

    /**
     * get the last exception msg. If in read(), null return may result. If
     * last read is successful, message is null.
     * 
     * @return
     */
    public String getMessage() {
        return message;
    }

    /**
     * write the byte data to the path file, creating its folder if needed.
     * 
     * @param path file path
     * @param data
     * @return true if write success completely, or false.
     */
    public static final boolean write(String path, byte[] data) {
        FileOutputStream fos = null;
        try {
            // Takes everything up to and including the last '/': "a/b/c.txt" gives "a/b/". The
            // mkdirs result is not checked; a failure shows up when the stream is opened.
            String folder = path.substring(0, path.lastIndexOf('/') + 1);
            File folderfile = new File(folder);
            folderfile.mkdirs();

            fos = new FileOutputStream(path);
            fos.write(data);
            fos.flush();
            // Also closed in finally; closing a FileOutputStream a second time has no effect.
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            PLog.i("FileNotFoundExceptionjdoe", "文件异常");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            PLog.i("IOExceptionjdoe", "文件异常");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * write the input stream data to the path file.
     * 
     * @param path file path
     * @param i
     * @return true if write success completely, or false.
     */
    public static final boolean write(String path, InputStream i) {
        // Unlike the byte-array overload, creates no parent folders. The input stream i is closed
        // on every path, so the caller must not use it afterwards.
        FileOutputStream o = null;
        try {
            o = new FileOutputStream(path);
            byte[] buffer = new byte[4096];
            while (true) {
                int l = i.read(buffer);
                if (l <= 0) {
                    break;
                }
                o.write(buffer, 0, l);
            }
            o.close();
            i.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (o != null) {
                try {
                    o.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                i.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static final boolean append(String path, String data) {
        RandomAccessFile raf = null;
        try {
            // Mode "rw" creates the file if it is missing, and seeking to the length makes the
            // write land after the existing content.
            raf = new RandomAccessFile(path, "rw");
            raf.seek(raf.length());
            raf.write(data.getBytes("UTF-8"));
            raf.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static final byte[] read(String path) {
        byte[] data = null;
        File f = new File(path);
        if (!f.exists()) {
            return data;
        }

        // The array is sized from the file length at this moment, narrowed to int, and filled by a
        // single read call. A missing file gives null.
        data = new byte[(int) f.length()];
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(f);
            fi.read(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            data = null;
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    public final static boolean rename(String oldpath, String newpath) {
        boolean flag = false;
        try {
            File file = new File(oldpath);
            // Returns renameTo's result; an exception from it yields false.
            flag = file.renameTo(new File(newpath));
            if (flag) {
                return true;
            }
        } catch (Exception e) {
        }
        return flag;
    }

    public final static boolean delete(String path) {
        return delete(new File(path));
    }

    public final static boolean delete(File file) {
        // Children go first because File.delete refuses a folder that still has content.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    delete(f);
                }
            }
            file.delete();
        } else {
            // A plain file is deleted only when canWrite is true.
            if (file.canWrite()) {
                file.delete();
            }
        }

        // Returns true whatever the deletions did, so callers cannot learn of a failure from it.
        return true;
    }

    /**
     * Copies one entry byte by byte into a memory buffer that is flushed to dst once it holds more
     * than PAGESIZE bytes. offset reaches 4097 before the next byte triggers the flush, so each
     * chunk is 4097 bytes. Returns false only when no stream is available; I/O errors are thrown.
     */
    public static boolean extractfile(Context context, ZipFile zipfile, LocalFileHeader entry, String dst, boolean silent) throws Exception {

        InputStream is = zipfile.getInputStream(entry.getEntryName());
        if (is == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dst);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int PAGESIZE = 1024 * 4;
            int offset = 0;
            while (true) {
                int b = is.read();
                if (b == -1) {

                    break;
                }
                else {

                    if (offset > PAGESIZE) {
                        fos.write(baos.toByteArray());
                        baos.reset();
                        offset = 0;
                    }
                    offset++;
                    baos.write(b);
                }
            }

            // Writes whatever remains after the stream ends, which is the whole content for
            // entries below one chunk.
            fos.write(baos.toByteArray());
            baos.close();
            return true;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } finally {
                is.close();
            }
        }
    }

    /**
     * Folder mode runs only when both the entry name and dst end with '/'; it copies every entry
     * beneath that folder and returns false if any of them failed. Otherwise one file goes to dst,
     * and the result is true unless extractfile throws.
     */
    public static boolean extract(Context context, ZipFile zipfile, LocalFileHeader entry, String dst, boolean silent) throws Exception {
        boolean result = true;

        if (entry.getEntryName().endsWith("/") && dst.endsWith("/")) {
            String currentfolder = "";
            int end = entry.getEntryName().lastIndexOf('/');
            if (end > -1) {
                currentfolder = entry.getEntryName().substring(0, end + 1);
            }

            Vector<LocalFileHeader> temp = new Vector<LocalFileHeader>();
            List<LocalFileHeader> vt = zipfile.getArchiveEntries();
            int vtotal = vt.size();
            for (int i = 0; i < vtotal; i++) {
                String name = vt.get(i).getEntryName();
                if ("".equals(currentfolder)) {
                    if (name.indexOf('/') < 0 || name.endsWith("/")) {
                        temp.add(vt.get(i));
                    }
                }
                else if (!currentfolder.equals(name)) {
                    // Keeps entries by name prefix at any depth, but not the folder entry itself:
                    // "docs/img/" keeps "docs/img/a.png" and "docs/img/sub/b.png" but not
                    // "docs/imgx.png".
                    if (name.startsWith(currentfolder)) {
                        temp.add(vt.get(i));
                    }
                }
            }

            int total = temp.size();
            for (int i = 0; i < total; i++) {
                // The full archive name is kept under dst: dst "/sd/out/" and "docs/img/a.png"
                // give "/sd/out/docs/img/a.png", whose folder "/sd/out/docs/img/" is cut off for
                // mkdirs.
                String filepath = dst + temp.elementAt(i).getEntryName();
                end = filepath.lastIndexOf('/');
                if (end > -1) {
                    filepath = filepath.substring(0, end + 1);
                }

                try {
                    // Names that resolve outside dst, for example through "..", are skipped
                    // without counting as a failure.
                    if (!isInsideFolder(dst, dst + temp.elementAt(i).getEntryName())) {
                        continue;
                    }
                    File f = new File(filepath);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    // A folder entry is only made, not written, so it cannot count as a failure.
                    if (temp.elementAt(i).getEntryName().endsWith("/")) {
                        continue;
                    }
                    extractfile(context, zipfile, temp.elementAt(i), dst + temp.elementAt(i).getEntryName(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    // One entry's failure is recorded and the loop goes on with the rest.
                    result = false;
                }
            }
        }
        else {
            extractfile(context, zipfile, entry, dst, silent);
        }

        return result;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Appending the separator stops
     * "/sd/out" from accepting "/sd/outer/x". An IOException from getCanonicalPath reaches the
     * caller's loop and marks the result false.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public static boolean extract(Context context, FileHeader entry, ZipEntry ze,
            String dst, boolean silent) throws Exception {
        return false;
    }

}
