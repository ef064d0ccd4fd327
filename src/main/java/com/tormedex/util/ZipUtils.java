/*
 * Extracts a zip archive into a directory, and builds archives from files and folder trees. unzip
 * walks the entries in archive order, renames .txt files to .kf, drops any entry whose resolved
 * path leaves the target folder according to isInside, and copies each file through a 10 KB
 * buffer. zip opens one ZipOutputStream over the destination file and lets addToZip recurse
 * through each given file or directory, naming entries by their path relative to the top-level
 * items.
 */
package com.tormedex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Unpacks and packs zip archives.
 */
public class ZipUtils {
            /**
             * Returns the entry names written as files, after the .txt rename.
             * Directories are created but not listed. Files already on disk are
             * overwritten and still listed. Any failure is rethrown as a plain Exception carrying
             * only the message.
             */
            public static ArrayList unzip(File zfile, String dir) throws Exception {
                        // Missing parents of the target directory are created too.
                        File unpackDir = new File(dir);
                        if (!unpackDir.exists()) {
                                    unpackDir.mkdirs();
                        }
                        ZipFile zfiles = new ZipFile(zfile);
                        InputStream is = null;
                        OutputStream os = null;
                        ArrayList strs = new ArrayList();
                        try {
                                    // One 10 KB buffer is reused for every entry.
                                    byte[] buffer = new byte[1024 * 10];
                                    int length = 0;
                                    ZipEntry ze = null;
                                    // 获取Zip中entry(包括文件和文件夹)依次读取
                                    for (Enumeration enumeration = zfiles.entries(); enumeration
                                                                .hasMoreElements(); ) {
                                                ze = (ZipEntry) enumeration.nextElement();
                                                is = zfiles.getInputStream(ze);
                                                String entryName = ze.getName();
                                                // Only regular files ending in .txt are renamed,
                                                // e.g. "notes/readme.txt" is written as
                                                // "notes/readme.kf"; the new name is both the path
                                                // written and the name returned.
                                                if (entryName.endsWith(".txt") && !ze.isDirectory()) {
                                                            entryName = entryName.substring(0,
                                                                                        entryName.lastIndexOf(".")) + ".kf";
                                                }
                                                String filePath = dir + File.separator + entryName;
                                                File f = new File(filePath);
                                                // Entries such as "../x" that resolve outside dir
                                                // are skipped without notice and are not returned.
                                                if (!isInside(unpackDir, f)) {
                                                            is.close();
                                                            continue;
                                                }
                                                // For a new file, its parent folders are created
                                                // first, since an archive may list a file before its
                                                // folder entry or have no folder entries at all.
                                                if (!f.exists()) {
                                                            if (ze.isDirectory()) {
                                                                        f.mkdirs();
                                                                        is.close();
                                                                        continue;
                                                            } else {
                                                                        File pf = f.getParentFile();
                                                                        if (!pf.exists()) {
                                                                                    pf.mkdirs();
                                                                        }
                                                                        f.createNewFile();
                                                                        strs.add(entryName);
                                                            }
                                                } else {
                                                            // An existing directory needs no work; an existing
                                                            // file falls through and is overwritten by the
                                                            // FileOutputStream below.
                                                            if (ze.isDirectory()) {
                                                                        is.close();
                                                                        continue;
                                                            }
                                                            strs.add(entryName);
                                                }

                                                // FileOutputStream truncates the file, so earlier
                                                // contents are replaced entirely.
                                                os = new FileOutputStream(f);
                                                while ((length = is.read(buffer)) > 0) {
                                                            os.write(buffer, 0, length);
                                                }
                                                is.close();
                                                os.close();
                                    }
                        } catch (Exception e) {
                                    throw new Exception(e.getMessage());
                        } finally {
                                    // Closes the archive and any stream that a failure left open
                                    // partway through an entry.
                                    if (zfiles != null)
                                                zfiles.close();
                                    if (is != null)
                                                is.close();
                                    if (os != null)
                                                os.close();
                        }
                        return strs;
            }

            /**
             * Compares canonical paths, so ".." and symbolic links are resolved first. A separator
             * is added to the base before the prefix test, so with base "/data/skin" a path
             * "/data/skin2/a" is rejected while "/data/skin/a" passes; the base itself also counts
             * as inside.
             */
            private static boolean isInside(File base, File f) throws IOException {
                        String basePath = base.getCanonicalPath();
                        String path = f.getCanonicalPath();
                        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                        return path.equals(basePath) || path.startsWith(prefix);
            }

            /**
             * Recursive helper where dir is the parent's entry path, empty at the top level: file
             * "a.png" at the top becomes entry "a.png", and inside folder "skin" it becomes
             * "skin/a.png", joined with File.separator. Directories add no entry of their own, so
             * empty folders do not appear in the archive.
             */
            private static void addToZip(File inFile, ZipOutputStream out, String dir) throws IOException {
                        String path = dir + (dir.trim().length() == 0 ? "" : File.separator) + inFile.getName();
                        BufferedInputStream fis;
                        byte[] data;
                        ZipEntry entry;
                        int count;
                        if (inFile.isDirectory()) {
                                    File[] files = inFile.listFiles();
                                    for (File f : files)
                                                addToZip(f, out, path);
                        } else {
                                    // Each file is copied through its own 10 KB buffer, and its
                                    // input stream is closed in finally even if writing fails.
                                    data = new byte[10240];
                                    fis = new BufferedInputStream(new FileInputStream(inFile), 10240);
                                    try {
                                                entry = new ZipEntry(path);
                                                out.putNextEntry(entry);
                                                while ((count = fis.read(data)) != -1)
                                                            out.write(data, 0, count);
                                    } finally {
                                                fis.close();
                                    }
                                    out.flush();
                                    out.closeEntry();
                        }
            }

            /**
             * Every element of files must be a File, and each one is added under its own name at
             * the archive root; two elements with the same name give duplicate entry names, which
             * ZipOutputStream rejects.
             */
            public static void zip(Collection files, File destFile) throws IOException {
                        BufferedOutputStream bos = new BufferedOutputStream(
                                                new FileOutputStream(destFile), 10240);
                        ZipOutputStream out = new ZipOutputStream(bos);
                        try {
                                    for (Iterator f = files.iterator(); f.hasNext(); addToZip((File) f.next(),
                                                            out, ""))
                                                ;
                        } finally {
                                    // The zip stream is closed first so it writes its central
                                    // directory into bos; bos is then closed even if that close
                                    // throws.
                                    try {
                                                out.close();
                                    } finally {
                                                bos.close();
                                    }
                        }
            }
}
