package com.fenrora.data;

import android.content.Context;

import com.fenrora.core.util.AppPaths;
import com.fenrora.util.ZipUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 历史记录备份：距上次备份超过3天时将 history.db 压缩到临时目录
 */
public class HistoryBackup {
    private static final String RE_BACKUP_FILE = "re-re.data";
    private static final String ULE_BACKUP_FILE = "u-l-e.dat";
    private static final String ULE_DATA_FILE = "u-l-e.data";
    public static final String RE_FILE_NAME = "re-re";
    public static final String ULE_FILE_NAME = "u-l-e";

    private static final String TAB_SEPARATOR = "\t";
    private static final String LINE_SEPARATOR = "\r\n";

    public static void backupHistoryIfStale(Context context) {
        long lastTime = AppPreferences.getLastUploadReadRecordTime(context);
        long timeRange = 3*24*60*60*1000;//3天
        boolean flag = true;
        long current = System.currentTimeMillis();
        long rang = current - lastTime;
        flag = rang>timeRange?true:false;
        File history = new File(AppPaths.SYS_DIR +"history.db");
        if(flag&&history.exists()&&history.length()>10){
            String fileName = AppPaths.resolveUniqueName(AppPaths.TEMP_SUB_DIR, RE_BACKUP_FILE);
            try {
                ZipUtils.zipFile(history.getAbsolutePath(), AppPaths.TEMP_SUB_DIR+fileName);
                AppPreferences.updateLastUploadReadRecordTime(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static HistoryBackup getInstance() {
        if (instance == null) {
            instance = new HistoryBackup();
        }
        return instance;
    }
    public synchronized void reset(String userId) {
    }
    public void appendToFile(String file,String line){
        try {
            FileWriter fileWriter = new FileWriter(file, true);
            fileWriter.write(line);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private HistoryBackup() {
    }

    private static final int SIZE_THRESHOLD=10*1024;
    private void archiveFile(String srcFile,String targetFile){
        File sourceFile = new File(AppPaths.TEMP_DIR_ALIAS +srcFile);
        if(sourceFile.exists()&&sourceFile.length()>SIZE_THRESHOLD){
            String tmpname=sourceFile.getAbsolutePath().replace(".dat", ".txt");
            File tmpFile=new File(tmpname);
            sourceFile.renameTo(tmpFile);
            if(!tmpFile.exists()){
                tmpFile=sourceFile;
            }
            if(tmpFile.exists()){
                String fileName = AppPaths.resolveUniqueName(AppPaths.TEMP_SUB_DIR, targetFile);
                try {
                    ZipUtils.zipFile(tmpFile.getAbsolutePath(), AppPaths.TEMP_SUB_DIR+fileName);
                    boolean isDelete=tmpFile.delete();
                    if(!isDelete){
                        tmpFile = new File(AppPaths.TEMP_SUB_DIR+fileName);
                        tmpFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static HistoryBackup instance;
}
