/*
 * Opens one ZIP archive through the Apache Ant zip classes and lists, looks up, streams or
 * extracts its entries. open() or openPath() must succeed first, since every other call works on
 * the stored ZipFile. Extraction writes under an output directory that defaults to the archive's
 * own folder and ends in "/", and entries whose canonical path falls outside that directory are
 * skipped. close() releases the archive, and open() calls it before opening another.
 */
package com.dravirio.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * <p><b>Description:</b><br>
 * ZipExtractor.java<br>
 * com.dravirio.log.ZipExtractor.java<br>
 * ZIP文件读取，JAVA本地文件
 * </p>
 */
public class ZipExtractor {

    /**
     * Null whenever nothing is open or the last open failed.
     */
    private ZipFile zipFile;           //打开的压缩文件对象
    private File archiveFile;          //zip文件

    /**
     * Null until set or filled in by ensureOutputDir(), which also adds the trailing slash.
     */
    private String outputDir = null;

    /**
     * Result of the last listNames() call.
     */
    private String[] names = null;

    /**
     * 得到压缩文件对象
     */
    public ZipFile getZipFile() {
        return zipFile;
    }

    /**
     * 读取缓冲区大小
     */
    private int bufferSize = 512;

    public ZipExtractor() {

    }

    /**
     * 指定一个实体输出解压路径
     *
     * @param entryName
     * @param entryFullPath
     */
    public void extractEntry(String entryName, String entryFullPath) {
        // Nothing is written and nothing reported when no archive is open or the name is absent.
        ZipEntry entry = findEntry(entryName);
        if (entry != null) {
            this.writeEntry(entry, entryFullPath);
        }
    }

    /**
     * 解压一个实体；未指定输出路径时写到输出目录下
     */
    public void writeEntry(ZipEntry entry, String entryFullPath) {
        byte[] readContent = new byte[bufferSize];
        int readCount;

        // Precondition: either outputDir has been set or a successful open() left archiveFile
        // non-null, since ensureOutputDir() dereferences it.
        ensureOutputDir();
        File entryFile;

        // A given path is used as is; only paths derived from the entry name go through the
        // output-directory check.
        if(entryFullPath != null && entryFullPath.length() > 0){
            entryFile = new File(entryFullPath);
        } else {
            // outputDir ends in "/", so "/data/out/" plus "a/b.txt" gives "/data/out/a/b.txt".
            entryFile = new File(outputDir + entry.getName());
            // A name such as "../x.txt" resolves outside the output directory, and the entry is
            // dropped silently.
            if (!isInsideOutputDir(entryFile)) {
                return;
            }
        }
        if (entry.isDirectory()) {
            entryFile.mkdirs();
        } else {
            try {
                // Missing parent folders are created first, since an archive can list a file
                // without its directory entries.
                File parent = entryFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Nested finally blocks close both streams even if the copy throws.
                InputStream is = this.zipFile.getInputStream(entry);
                try {
                    FileOutputStream fos = new FileOutputStream(entryFile);
                    try {
                        while ((readCount = is.read(readContent)) > 0) {
                            fos.write(readContent, 0, readCount);
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
            } catch (IOException ex) {
                // The error is printed and swallowed, so callers get no signal and a partly
                // written file may remain.
                ex.printStackTrace();
            }
        }
    }

    /**
     * <p>Title: open</p>
     * <p>Description: 打开要操作的zip文件</p>
     */
    public boolean open(File archive) {
        boolean opened = false;
        // Releases any previous archive even when the new open fails.
        close();
        archiveFile = archive;
        // Missing, directory and empty files are rejected without trying to parse them.
        if (archiveFile.exists() && !archiveFile.isDirectory() && archiveFile.length() > 0) {
            try {
                this.zipFile = new ZipFile(this.archiveFile);
                opened = true;
            } catch (IOException e) {
                // Both fields are cleared so later calls see no open archive.
                this.archiveFile = null;
                this.zipFile = null;
            }
        } else {
            this.archiveFile = null;
            this.zipFile = null;
        }
        return opened;
    }

    /**
     * <p>处理指定路径的zip文件</p>
     */
    public boolean openPath(String path) {
        return this.open(new File(path));
    }

    /**
     * <p>Title: setOutputDir</p>
     * <p>Description: 设置解压输出目录</p>
     */
    public void setOutputDir(String outputDir) {

        this.outputDir = outputDir;
    }

    /**
     * <p>Title: listNames</p>
     * <p>Description: 列出压缩文件里所有的项,返回所有实体名</p>
     */
    public String[] listNames() {
        // Returns an empty array when no archive is open.
        ArrayList<String> nameList = new ArrayList<String>();
        if (zipFile != null) {
            Enumeration<?> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry ze;
                try {
                    ze = (ZipEntry) entries.nextElement();
                } catch (NoSuchElementException ex) {
                    continue;
                }
                // Entries with a null or empty name are left out.
                if(ze.getName() == null || ze.getName().length() == 0){
                    continue;
                }
                nameList.add(ze.getName());
            }
        }
        this.names = nameList.toArray(new String[nameList.size()]);
        return this.names;
    }

    public ZipEntry findEntry(String entryPath) {
        // Exact name lookup; null when no archive is open or no entry matches.
        return zipFile == null ? null : zipFile.getEntry(entryPath);
    }

    /**
     * 解压zip中的所有文件
     */
    public boolean extractAll() {
        boolean extracted = false;
        if (zipFile != null) {
            byte[] readContent = new byte[bufferSize];
            int readCount;

            ensureOutputDir();//确保输出目录的存在

            // One IOException stops the whole extraction and makes the result false. Entries
            // already written stay on disk.
            try {
                Enumeration<?> entries = zipFile.getEntries();
                while (entries.hasMoreElements()) {
                    ZipEntry ze;
                    try {
                        ze = (ZipEntry) entries.nextElement();
                    } catch (NoSuchElementException ex) {
                        continue;
                    }
                    // The same containment check as in writeEntry() makes entries that resolve
                    // outside outputDir be skipped, not written.
                    File entryFile = new File(outputDir + ze.getName());
                    if (!isInsideOutputDir(entryFile)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        entryFile.mkdirs();
                    } else {
                        File parent = entryFile.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        InputStream is = this.zipFile.getInputStream(ze);
                        try {
                            FileOutputStream fos = new FileOutputStream(entryFile);
                            try {
                                while ((readCount = is.read(readContent)) > 0) {
                                    fos.write(readContent, 0, readCount);
                                }
                            } finally {
                                fos.close();
                            }
                        } finally {
                            is.close();
                        }
                    }
                }

                // Reached only after every entry has been handled.
                extracted = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return extracted;
    }

    /**
     * <p>Title: openStream</p>
     * <p>Description: 得到一个文件的输入流</p>
     */
    public InputStream openStream(String fileName) {

        // Null when the entry is missing or cannot be opened; a returned stream belongs to the
        // caller, who must close it.
        InputStream is = null;
        ZipEntry entry = findEntry(fileName);
        if (entry != null) {
            try {
                is = zipFile.getInputStream(entry);
            } catch (ZipException e) {
                // ZipException is a subclass of IOException and is handled the same way.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return is;
    }

    /**
     * <p>Title: ensureOutputDir</p>
     * <p>Description: 确定输出目录（默认为zip文件所在目录），处理结尾符</p>
     */
    public void ensureOutputDir() {

        // Example: archive "/sdcard/a.zip" gives "/sdcard", which then becomes "/sdcard/".
        if (outputDir == null) {
            outputDir = archiveFile.getAbsoluteFile().getParent();
        }
        if (!outputDir.endsWith("/")) {
            outputDir += "/";
        }
    }

    private boolean isInsideOutputDir(File entryFile) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before the comparison.
            String base = new File(outputDir).getCanonicalPath();
            String target = entryFile.getCanonicalPath();
            // The separator keeps a sibling such as "/out2/x" from matching base "/out".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException ex) {
            // A path that cannot be resolved counts as outside, so its entry is skipped.
            return false;
        }
    }

    /**
     * <p>Title: close</p>
     * <p>Description: 关闭当前压缩文件,释放资原</p>
     */
    public void close() {
        try {
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException ex) {
        }
        // Cleared even when close fails; archiveFile keeps its last value.
        zipFile = null;
    }
}
