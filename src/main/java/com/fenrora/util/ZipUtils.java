/*
 * Opens one entry of an archive as a stream, and packs a file or a whole folder tree into a new
 * archive. zipFile names every entry relative to the source's parent folder, so zipping
 * "/sdcard/docs" yields entries such as "docs/a.txt". addToZip walks the tree recursively and
 * gives each empty folder an entry whose name ends in a separator.
 */
package com.fenrora.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.amse.ys.zip.ZipEntry;
import org.amse.ys.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Only the entry stream is returned; the ZipFile object is not kept by this method.
     */
    public static InputStream openZipEntry(String path, String innerPath) throws IOException {
        Log.v("XZip", "UpZip(String, String)");
        org.amse.ys.zip.ZipFile zipFile = new org.amse.ys.zip.ZipFile( path);
        return zipFile.getInputStream(innerPath);
    }

    /**
     * rootPath plus sourcePath locates the file on disk, while sourcePath alone becomes the entry
     * name.
     */
    private static void addToZip(String rootPath, String sourcePath, ZipOutputStream fos)
            throws IOException {
        if (fos == null)
            return;
        File sourceFile = new File(rootPath + sourcePath);
        if (sourceFile.isFile()) {
            ZipEntry zipEntry = new ZipEntry(sourcePath);
            FileInputStream fis = new FileInputStream(sourceFile);
            try {
                fos.putNextEntry(zipEntry);

                int len;
                byte[] bt = new byte[4096];
                while ((len = fis.read(bt)) != -1) {
                    fos.write(bt, 0, len);
                }
            } finally {
                fis.close();
            }
            fos.closeEntry();
        } else {
            String fileList[] = sourceFile.list();
            // 如果是空目录
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(sourcePath + File.separator);
                fos.putNextEntry(zipEntry);
                fos.closeEntry();
            }
            for (int i = 0; i < fileList.length; i++) {
                addToZip(rootPath, sourcePath + File.separator + fileList[i], fos);
            }
        }
    }

    /**
     * The archive stream is closed in finally, even when adding files throws.
     */
    public static void zipFile(String path, String targetZipPath) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
                targetZipPath));
        try {
            File sourceFile = new File(path);
            addToZip(sourceFile.getParent() + File.separator, sourceFile.getName(),
                    zos);
            zos.finish();
        } finally {
            zos.close();
        }
    }
}
