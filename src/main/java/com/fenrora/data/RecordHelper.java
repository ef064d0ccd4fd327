/*
 * Lazily created singleton for small record files kept in PathHolder directories. Text is appended
 * to files through addString. Once a record file passes a size threshold, checkFileNeedToZip
 * renames it and zips it into PathHolder.UPLOAD. checkReadRecordUpload zips the history.db file
 * from PathHolder.SYS once three days have passed since the upload time stored in
 * SharedPreferenceHelper.
 */
package com.fenrora.data;

import android.content.Context;

import com.fenrora.core.util.PathHolder;
import com.fenrora.util.ZipUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 公共数据记录类
 * 
 * 
 */
public class RecordHelper {

    /**
     * URL_RECORD_NAME:用户上传的url记录
     */
    public static final String URL_RECORD_NAME = "u-l-e"; // u-l-e

    /**
     * 阅读过的文件记录
     */
    public static final String READRECORD_RECORD = "re-re";

    /**
     * 记录文件需要打包上传的大小阈值
     */
    private static final int URL_UPLOAD_FILE_SIZE = 10 * 1024;// 10K

    private static final String URL_RECORD_FILE_NAME = URL_RECORD_NAME + ".dat";

    private static final String URL_UPLOAD_FILE_NAME = URL_RECORD_NAME + ".data";

    private static final String ROW_SEPARATION = "\r\n";

    private static final String ITEM_SEPARATION = "\t";

    /**
     * 已看书记录
     */
    private static final String READRECORD_FILE_NAME = READRECORD_RECORD + ".data";

    private static RecordHelper instance;

    private RecordHelper() {
    }

    /**
     * Being synchronized makes the null check and the creation one step, so first calls made at
     * the same time still share one instance.
     */
    public synchronized static RecordHelper getInstance() {
        if (instance == null) {
            instance = new RecordHelper();
        }
        return instance;
    }

    /**
     * 增加一条URL记录
     * 
     * @param url
     */
    public synchronized void addUrlRecord(String url) {
    }

    /**
     * A file larger than URL_UPLOAD_FILE_SIZE, 10 * 1024 = 10240 bytes, is renamed from .dat to
     * .txt before zipping; if the rename fails, the .dat file itself is zipped. replace changes
     * every ".dat" in the absolute path, not only the extension.
     */
    private void checkFileNeedToZip(String fileName, String backupFileName) {
        File file = new File(PathHolder.RECORDS + fileName);
        if (file.exists() && file.length() > URL_UPLOAD_FILE_SIZE) {
            File f = new File(file.getAbsolutePath().replace(".dat", ".txt"));
            file.renameTo(f);
            if (f.exists()) {
                file = f;
            }
            if (file.exists()) {
                String name = PathHolder.getNotExistName(PathHolder.UPLOAD, backupFileName);
                try {
                    ZipUtils.zipFile(file.getAbsolutePath(), PathHolder.UPLOAD + name);
                    // 源文件删除失败时删除压缩包，避免重复上传
                    if (!file.delete()) {
                        File deleteFile = new File(PathHolder.UPLOAD + name);
                        deleteFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends string to the file at path, creating the file if it is absent, because FileWriter is
     * opened with append true. An IOException is logged and the text is lost.
     */
    public void addString(String path, String string) {
        try {
            FileWriter fw = new FileWriter(path, true);
            fw.write(string);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查阅读记录是否需要上传
     * 
     * @param context
     */
    public static void checkReadRecordUpload(Context context) {
        boolean uploadCondition = false;
        // 259200000 ms is 3 × 24 × 3600 × 1000. The file must also exist and be longer than 10
        // bytes.
        long time = System.currentTimeMillis() - SharedPreferenceHelper.getLastUploadReadRecordTime(context);
        File file = new File(PathHolder.SYS + "history.db");
        if (time > 259200000L && file.exists() && file.length() > 10) {
            uploadCondition = true;
        }
        if (uploadCondition) { // 每间隔3天，上传有用户阅读数据
            String name = PathHolder.getNotExistName(PathHolder.UPLOAD, READRECORD_FILE_NAME);
            try {
                ZipUtils.zipFile(file.getAbsolutePath(), PathHolder.UPLOAD + name);
                // The time is saved only after the zip succeeds, so a failed zip is tried again on
                // the next call instead of waiting three more days.
                SharedPreferenceHelper.saveUploadReadRecordTime(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
