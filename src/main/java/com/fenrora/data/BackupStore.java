/*
 * Persists reader data as small binary files and plain-text files. saveHistory and restoreHistory
 * move reading-history records between HistoryManager and a length-prefixed file. The mark-point
 * save and load pairs store per-book arrays in CHAPTERS_DIR, named from the hash of the file id
 * plus an extension. Each save and load pair must keep the same field order and the same ext rule,
 * because the readers take fields by position with no tags. Failures are printed and reported as
 * false or null rather than thrown.
 */
package com.fenrora.data;

import android.content.Context;

import com.fenrora.core.util.AppPaths;
import com.fenrora.core.util.FileStorage;
import com.fenrora.reader.bean.MarkPointBean;
import com.fenrora.reader.bean.ReaderHistoryBean;
import com.fenrora.synchro.SynchroApi;
import com.fenrora.util.ArchiveEntryReader;
import com.dravirio.bean.NewMarkPointBean;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

public class BackupStore {
    /**
     * The file holds an int 1, the record count, then each record's byte length and bytes. A
     * length of 0 stands for a record whose getBytes returned null, and restoreHistory reads this
     * layout back. With no records the file under SYS_DIR is deleted instead, so a later restore
     * finds nothing to read.
     */
    public static void saveHistory(Context context) {
        ArrayList<ReaderHistoryBean> objs = new ArrayList<ReaderHistoryBean>();
        HistoryManager.loadRecords(context, objs);
        if(objs!=null&&objs.size()!=0){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeInt(1);
                dos.writeInt(objs.size());
                for (int i = 0; i < objs.size(); ++i) {
                    byte[] bytes = objs.get(i).getBytes();
                    if (bytes == null)
                        dos.writeInt(0);
                    else {
                        dos.writeInt(bytes.length);
                        dos.write(bytes);
                    }
                }
                // Closing the data stream flushes it, so toByteArray sees every byte written
                // above.
                dos.close();
                baos.close();
                FileStorage.writeBytes("history.db",baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            ArchiveEntryReader.deleteFile(AppPaths.SYS_DIR + "history.db");
        }
    }

    /**
     * Reads saveHistory's layout and hands each decoded record to HistoryManager.saveRecord. For
     * example, a count of 3 with lengths 40, 0 and 25 yields two records, because the zero-length
     * entry is skipped. If decoding one record throws, the loop stops and keeps the records
     * already saved. A missing file throws from FileInputStream; the exception is printed and the
     * restore does nothing.
     */
    public static void restoreHistory(Context context) {
        InputStream fis = null;
        DataInputStream dais = null;
        try {
            File f = new File(AppPaths.SYS_DIR + "history.db");
            fis = new FileInputStream(f);
            dais = new DataInputStream(fis);
            // leading header int, not used here
            dais.readInt();
            int count = dais.readInt();
            for (int i = 0; i < count; ++i) {
                int len = dais.readInt();
                if (len == 0) {
                    continue;
                } else {
                    byte[] tmp = new byte[len];
                    dais.readFully(tmp);
                    try {
                        ReaderHistoryBean objBean = ReaderHistoryBean.getReaderHistory(tmp);
                        HistoryManager.saveRecord(context, objBean);
                    } catch (Throwable e) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (dais != null) {
                    dais.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes the count, then twelve UTF strings per mark in a fixed order that loadNewMarkPoints
     * reads back one for one, so adding or reordering a field means changing both methods. The
     * path is CHAPTERS_DIR plus '/' plus fileId.hashCode() plus ext; for example, a hash of 12345
     * with ext ".bm" gives .../12345.bm. A null array deletes that file instead, and an empty
     * array writes only a count of 0.
     */
    public static final boolean saveNewMarkPoints(String fileId, NewMarkPointBean[] marks, String ext){
        File dir = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR);
        if ((dir == null)||fileId==null){
            return false;
        }
        String name = dir.getAbsolutePath() + '/' + fileId.hashCode() + ext ;
        if(marks!=null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                int len = marks.length;
                dos.writeInt(len);
                for (int i = 0; i < len; ++i) {
                    NewMarkPointBean mark = marks[i];
                    // writeUTF throws on a null string and on text longer than 65535 encoded
                    // bytes; either exception is caught below and the method returns false.
                    dos.writeUTF(mark.bookId);
                    dos.writeUTF(mark.md5);
                    dos.writeUTF(mark.title);
                    dos.writeUTF(mark.bookType);
                    dos.writeUTF(mark.size);
                    dos.writeUTF(mark.chapterId);
                    dos.writeUTF(mark.chapterName);
                    dos.writeUTF(mark.offset);
                    dos.writeUTF(mark.snapTxt);
                    dos.writeUTF(mark.dateTime);
                    dos.writeUTF(mark.version);
                    dos.writeUTF(mark.percent);
                }
                dos.close();
                baos.close();
                return ArchiveEntryReader.writeBytes(name, baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 没有书签，删掉对应文件
            return ArchiveEntryReader.deleteFile(name);
        }
        // Reached only when serialising or writing threw.
        return false;
    }


    /**
     * Each mark is written as type, chapter and offset ints, then describe as UTF, then
     * createTime, then updateTime when ext passes the test below. loadMarkPoints applies the same
     * ext test, so a file must be saved and loaded with the same ext value.
     */
    public static final boolean saveMarkPoints(String fileId, MarkPointBean[] marks, String ext){
        File dir = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR);
        if ((dir == null)||fileId==null){
            return false;
        }

        String name = dir.getAbsolutePath() + '/' + fileId.hashCode() + ext ;
        if(marks!=null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                int len = marks.length;
                dos.writeInt(len);
                for (int i = 0; i < len; ++i) {
                    MarkPointBean mark = marks[i];
                    dos.writeInt(mark.type);
                    dos.writeInt(mark.chapter);
                    dos.writeInt(mark.offset);
                    // writeUTF cannot take null, so a single space is stored instead, and it is
                    // also assigned onto the caller's mark object.
                    if (mark.describe == null)
                        mark.describe = " ";
                    dos.writeUTF(mark.describe);
                    dos.writeLong(mark.createTime);
                    if (ext != ".marks") {
                        dos.writeLong(mark.updateTime);
                    }
                }
                dos.close();
                baos.close();
                return  ArchiveEntryReader.writeBytes(name, baos.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 没有书签，删掉对应文件
            return ArchiveEntryReader.deleteFile(name);
        }
        return false;
    }

    /**
     * Stores the account and SynchroApi.accessToken joined by a newline, which is the two-line
     * form loadAccount splits back.
     */
    public static void saveAccount(String account) {
        StringBuilder buf = new StringBuilder(account);
        buf.append("\n").append(SynchroApi.accessToken);
        FileStorage.writeBytes("account.db",buf.toString().getBytes());
    }

    /**
     * Runs on a new thread and stores only the account string, without a token, so a later
     * loadAccount returns a one-element array. The caller gets no signal of when the write
     * finishes or whether it failed.
     */
    public static void saveAccountAsync(final String account) {
        new Thread(){
            @Override
            public void run() {
                FileStorage.writeBytes("account.db",account.getBytes());
            }
        }.start();
    }

    /**
     * Splits the stored text on newlines; for example, "user\ntoken" gives {"user", "token"}.
     * Returns null when readBytes yields null or no bytes.
     */
    public static String[] loadAccount() {
        byte[] data = FileStorage.readBytes("account.db");
        if (data != null && data.length > 0) {
            String raw = new String(data);
            String[] ret = raw.split("\n");
            return ret;
        }
        return null;
    }

    /**
     * Deletes directly under SYS_DIR; a missing file is left alone.
     */
    public static void deleteAccount() {
        File f = new File(AppPaths.SYS_DIR + "account.db");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Empty content reads back as null, so saving "" and loading it returns null rather than an
     * empty string.
     */
    public static String loadFile(String name) {
        byte[] data = FileStorage.readBytes(name);
        if (data != null && data.length > 0) {
            String raw = new String(data);
            return raw;
        }
        return null;
    }

    public static void saveFile(String name, String value) {
        FileStorage.writeBytes(name,value.getBytes());
    }

    public static void deleteFile(String name) {
        File f = new File(AppPaths.SYS_DIR + name);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Reads the layout written by saveNewMarkPoints from the same hashed path. Returns null when
     * the directory is unavailable, fileId is null, the file is not readable, or any read throws.
     * For example, a truncated file ends in EOFException, and the marks already read are
     * discarded. A stored count of 0 gives an empty array, not null.
     */
    public static final NewMarkPointBean[] loadNewMarkPoints(String fileId, String ext){
        File dir = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR);
        if ((dir == null)||fileId==null){
            return null;
        }

        ArrayList<NewMarkPointBean> listMark = new ArrayList<>();

        String name = dir.getAbsolutePath() + '/' + fileId.hashCode() + ext ;
        if (AppPaths.isReadable(name)){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(name);
                DataInputStream dais = new DataInputStream(fis);
                int len = dais.readInt();
                for (int i = 0; i < len; ++i) {
                    NewMarkPointBean mark = new NewMarkPointBean();
                    mark.bookId = dais.readUTF();
                    mark.md5 = dais.readUTF();
                    mark.title = dais.readUTF();
                    mark.bookType = dais.readUTF();
                    mark.size = dais.readUTF();
                    mark.chapterId = dais.readUTF();
                    mark.chapterName = dais.readUTF();
                    mark.offset = dais.readUTF();
                    mark.snapTxt = dais.readUTF();
                    mark.dateTime = dais.readUTF();
                    mark.version = dais.readUTF();
                    mark.percent = dais.readUTF();
                    listMark.add(mark);
                }
                dais.close();
                fis.close();

                NewMarkPointBean[] marks = new NewMarkPointBean[listMark.size()];
                listMark.toArray(marks);

                return marks;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Mirrors saveMarkPoints and must use the ext test with the same ext value. Reading updateTime
     * from a file written without it shifts every later field, which usually ends in an exception
     * and a null result. The four leading fields go through the MarkPointBean constructor, and the
     * two times are set afterwards.
     */
    public static final MarkPointBean[] loadMarkPoints(String fileId, String ext) {
        File dir = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR);
        if ((dir == null)||fileId==null){
            return null;
        }
        Vector<MarkPointBean> list = new Vector<MarkPointBean>();
        String name = dir.getAbsolutePath() + '/' + fileId.hashCode() + ext ;
        if (AppPaths.isReadable(name)){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(name);
                DataInputStream dais = new DataInputStream(fis);
                int count = dais.readInt();
                for (int i = 0; i < count; ++i) {
                    int type = dais.readInt();
                    int chapter = dais.readInt();
                    int begin = dais.readInt();
                    String des = dais.readUTF();
                    MarkPointBean mark = new MarkPointBean(type, chapter, begin, des);
                    mark.createTime = dais.readLong();
                    if (ext != ".marks") {
                        mark.updateTime = dais.readLong();
                    }
                    list.add(mark);
                }
                dais.close();
                fis.close();

                MarkPointBean[] marks = new MarkPointBean[list.size()];


                for (int i = 0; i < marks.length; ++i)
                    marks[i] = list.elementAt(i);

                return marks;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the whole file at the hashed path as bytes, with the buffer sized from File.length
     * cast to int. Returns null under the same conditions as the loaders, or when opening or
     * reading throws.
     */
    public static final byte[] loadFileBytes(String fileId, String ext){
        File dir = AppPaths.ensureDirectory(AppPaths.CHAPTERS_DIR);
        if ((dir == null)||fileId==null){
            return null;
        }

        String name = dir.getAbsolutePath() + '/' + fileId.hashCode() + ext ;
        if (AppPaths.isReadable(name)){
                File fil = new File(name);
                byte [] data = new byte[ (int) fil.length()];
                try {
                    FileInputStream fis = new FileInputStream(fil);
                    fis.read(data);
                    fis.close();
                    return data;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

}
