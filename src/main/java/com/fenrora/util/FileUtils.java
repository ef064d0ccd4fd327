/*
 * Static helpers that format sizes, counts and times, split and resolve slash paths, size list and
 * grid views to their content, extract archive entries under the temp folder, and read or write
 * small files in the app's files directory or assets. formatSize, describeFile and appendSize
 * share one size format. describeFile and formatLastModified both set the same static calendar
 * before formatting. extractEntry checks the resolved target against the temp folder, then creates
 * parent folders and writes the bytes gathered by readStream. Most failures are caught inside and
 * turned into false, null, -1 or an empty result.
 */
package com.fenrora.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.api.net.TaskStatus;
import com.fenrora.core.util.AppPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileUtils {
    static final String TAG = "Utility";
    public static final long ONE_SECOND = 1000;
    public static final long ONE_MINUTE = 60000;
    public static final long ONE_HOUR = 3600000;
    public static final long ONE_DAY = 86400000;
    /**
     * A month is taken as 30 days and a year as 12 such months, 360 days; timeAgo buckets by
     * these.
     */
    public static final long ONE_MONTH = 2592000000l;
    public static final long ONE_YEAR = 31104000000l;
    public static final Calendar calendar = Calendar.getInstance();
    /**
     * Shared formatter used by describeFile; formatLastModified and formatDateTime build their own
     * with the same pattern.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Reads the first two bytes as a big-endian 16-bit value: the high byte keeps its sign and the
     * low byte is masked to 0–255, so {0x01, 0x02} gives 258 and {0xFF, 0x00} gives -256. Needs at
     * least two bytes.
     */
    public static final int readShort(byte[] data) {
        return (data[0] << 8) + (data[1] & 0xFF);
    }


    /**
     * Uses the default locale's number format, so the grouping separator follows the locale:
     * 1234567 gives "1,234,567" in an English locale.
     */
    public static String formatCount(int count) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalFormat.setGroupingSize(3);
        return decimalFormat.format(count);
    }

    public static char[] chars;

    public static final String formatSize(long size) {
        StringBuffer datasize = new StringBuffer();
        appendSize(datasize, size);
        return datasize.toString();
    }

    public static final String formatLastModified(File file) {
        StringBuffer output = new StringBuffer();
        calendar.setTimeInMillis(file.lastModified());

        return output.append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime())).toString();
    }

    /**
     * Returns the size part followed by the modification time; a plain file of 2048 bytes gives
     * "2KB, " and then the timestamp.
     */
    public static final String describeFile(File f, String itemLabel) {
        StringBuffer output = new StringBuffer();
        long fsize = 0;
        // For a directory the size part is the entry count followed by itemLabel. fsize stays 0,
        // so the size reads "0B": 3 entries with itemLabel "items" gives "3 items 0B, " and then
        // the timestamp.
        if (f != null && f.isDirectory()) {
            long entryCount = 0;
            File[] fs = f.listFiles();
            // listFiles returns null when the folder cannot be listed, which counts as zero
            // entries.
            entryCount += (fs == null ? 0 : fs.length);
            output.append(entryCount + fsize).append(" ").append(itemLabel).append(" ");
            fsize = 0;
        } else {
            fsize = f.length();
        }
        if (fsize >= 0) {
            output.append(formatSize(fsize)).append(", ");
        }
        calendar.setTimeInMillis(f.lastModified());
        return output.append(dateFormat.format(calendar.getTime())).toString();
    }

    private static final int KB = 1024;
    private static final int MB = 1024 * 1024;

    /**
     * Picks the unit by strict comparisons, so exactly 1024 bytes prints "1024B" and exactly
     * 1048576 prints "1024KB". Kilobytes are truncated, not rounded: 1536 gives "1KB". Zero and
     * negative sizes both print "0B".
     */
    public static void appendSize(StringBuffer buffer, long size) {
        if (size > MB) {
            long m = size / MB;
            buffer.append(m).append('.');
            // The remainder is cut to tenths of a megabyte: 1572864 gives m = 1 and t = 5, so
            // "1.5M".
            long t = (size - m * MB) * 10 / MB;
            while (t > 9) {
                t = t / 10;
            }
            buffer.append(t).append("M");
        } else if (size > KB) {
            long k = size / KB;
            buffer.append(k).append("KB");

        } else if (size > 0) {
            buffer.append(size).append("B");
        } else {
            buffer.append("0B");
        }
    }

    public static String getFileName(String path) {
        return getFileName(path, true);
    }

    /**
     * Walks back from the end, skipping one trailing slash, and copies characters up to the
     * previous '/'. So "/a/b.txt/" gives "b.txt" and "/" gives "". Null or empty input also gives
     * "".
     */
    public static String getFileName(String path, boolean withExt) {
        String result = "";
        if (path != null && !"".equals(path)) {
            char[] chars = path.toCharArray();
            StringBuffer fileName = new StringBuffer();
            int index = chars.length - 1;
            if (chars[index] == '/') {
                index--;
            }
            while (index > -1) {
                if (chars[index] == '/') {
                    break;
                }
                fileName.insert(0, chars[index]);
                index--;
            }
            // Only the part from the last dot is dropped, and only when that dot is not the first
            // character: "a.tar.gz" gives "a.tar", while ".hidden" stays as is.
            if (!withExt) {
                index = fileName.lastIndexOf(".");
                if (index > 0) {
                    fileName.delete(index, fileName.length());
                }
            }
            result = fileName.toString();
        }
        return result;
    }

    public static String resolveRelativePath(String folder, String path) {
        if (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        // Each leading "../" drops the last folder segment: "/a/b/c" with "../x" gives "/a/b" +
        // "/" + "x".
        while (path.startsWith("../")) {
            int index = folder.lastIndexOf('/');
            // Stops once the folder has no segment left to drop, keeping the rest of path
            // unchanged: "/a" with "../../x" gives "/a/../../x".
            if (index <= 0) {
                break;
            }
            folder = folder.substring(0, index);
            path = path.substring(3, path.length());
        }
        return folder + "/" + path;
    }

    /**
     * Shows a short toast for the listed statuses. FAILURE and TIMEOUT share the timeout message,
     * and any other status shows nothing.
     */
    public static void showErrorToast(Context context, TaskStatus taskStatus) {
        switch (taskStatus) {
            case FAILURE:
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.network_timeout), Toast.LENGTH_SHORT)
                        .show();
                break;
            case CODE_404:
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.network_file_not_found),
                        Toast.LENGTH_SHORT).show();
                break;
            case CODE_503:
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.server503),
                        Toast.LENGTH_SHORT).show();
                break;
            case TIMEOUT:
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.network_timeout),
                        Toast.LENGTH_SHORT).show();
                break;
            case INVALID_HTTP_URL:
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.invalid_url),
                        Toast.LENGTH_SHORT).show();
                break;
            case NETWORK_UNAVAILABLE:
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.no_network),
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Sets the grid's layout height to the sum of its row heights, with no spacing between rows
     * added. A grid without an adapter is left unchanged.
     */
    public static void setGridViewHeight(GridView gridView) {
        // 获取GridView对应的Adapter
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int count = listAdapter.getCount();
        int totalHeight = 0;
        // A column count below 1 is raised to 1, since the loop steps by it and a zero step would
        // never end.
        int columns = Math.max(1, gridView.getNumColumns());
        // Only the first item of each row is measured and taken as the height of the whole row: 7
        // items in 3 columns measure items 0, 3 and 6.
        for (int i = 0; i < count; i += columns) {
            // The first item of each row is inflated fresh with a null convertView. measure(0, 0) is an UNSPECIFIED
            // spec, so every item reports its natural height.
            View listItem = listAdapter.getView(i, null, gridView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;// 设置GridView的高度
        gridView.setLayoutParams(params);
    }

    /**
     * Sets the list's layout height to every item's natural height plus one divider between each
     * pair: 4 items of 50 px with a 2 px divider give 200 + 3 × 2 = 206. A list without an adapter
     * is left unchanged.
     */
    public static void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Writes the entry to TEMP_DIR plus its name, but only when the canonical target lies inside
     * TEMP_DIR. A name such as "../x" that resolves outside is skipped silently.
     */
    public static final void extractEntry(org.amse.ys.zip.ZipFile zipFile, org.archive.api.ArchiveEntry entry) {
        String entryName = entry.getEntryName();
        String path = AppPaths.TEMP_DIR + entryName;
        if (!isInsideFolder(AppPaths.TEMP_DIR, path)) {
            return;
        }
        extractEntry(zipFile, entry, path);
    }

    /**
     * Compares canonical paths, which resolves "..", "." and symbolic links. A separator is
     * appended to the base so that a sibling such as "/tmp2/x" does not count as inside "/tmp". If
     * either path cannot be resolved, the answer is false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the folders up to the last '/' of path first and gives up silently if they cannot be
     * made. The whole entry is read into memory by readStream, which also closes the entry stream.
     * Any failure is printed and not passed on.
     */
    public static final void extractEntry(org.amse.ys.zip.ZipFile zipFile, org.archive.api.ArchiveEntry entry, String path) {
        int last = path.lastIndexOf('/');
        if (last > -1) {
            String dirPath = path.substring(0, last);
            File dir = new File(dirPath);
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
        }
        try {
            ArchiveEntryReader.writeBytes(path,
                    readStream(zipFile.getInputStream(entry.getEntryName())));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates or overwrites the named file in the app's private files directory. The stream is
     * closed in finally, and any exception, including one from close, yields false.
     */
    public static final boolean writeInternalFile(Context context, String fileName, byte[] data) {
        try {
            String folder = context.getApplicationContext().getFilesDir().getAbsolutePath();
            File file = new File(folder, fileName);

            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sizes the buffer to the file's length. Returns null when the file is missing or reading
     * throws.
     */
    public static final byte[] readInternalFile(Context context, String fileName) {
        try {
            String folder = context.getApplicationContext().getFilesDir().getAbsolutePath();
            File file = new File(folder, fileName);
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];

                FileInputStream in = new FileInputStream(file);
                try {
                    in.read(data);
                } finally {
                    in.close();
                }

                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final long getInternalFileModified(Context context, String fileName) {
        try {
            String folder = context.getApplicationContext().getFilesDir().getAbsolutePath();
            File file = new File(folder, fileName);
            if (file.exists()) {
                return file.lastModified();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Tries ANYVIEW_DIR plus path on disk first. If that cannot be opened, it falls back to the
     * app's assets, looked up by the file name part alone, so "fonts/a.ttf" reads the asset
     * "a.ttf". An asset that cannot be opened throws IOException to the caller.
     */
    public static final byte[] readFileBytes(Context context, String path) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(AppPaths.ANYVIEW_DIR + path);
        } catch (Exception ex) {
        }
        byte[] bytes = null;
        if (in == null) {
            in = context.getAssets().open(getFileName(path, true));
            try {
                bytes = new byte[in.available()];

                in.read(bytes);
            } finally {
                in.close();
            }
        } else {
            try {
                bytes = new byte[in.available()];

                in.read(bytes);
            } finally {
                in.close();
            }
        }

        return bytes;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns 0 or less. It always closes the
     * stream, even on failure, so the caller cannot reuse it.
     */
    public static final byte[] readStream(InputStream in) throws IOException {
        int size = 4096;
        byte[] buffer = new byte[size];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = -1;
        try {
            while ((len = in.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        baos.close();
        return baos.toByteArray();
    }

    public static final String formatDateTime(long time) {
        StringBuffer buffer = new StringBuffer();
        return buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time))).toString();
    }

    /**
     * getApplicationInfo throws when the package is not installed; that is caught and read as
     * false. A null or empty name gives false without a lookup.
     */
    public static final boolean isPackageInstalled(Context context, String packageName) {
        boolean ok = false;
        if (packageName != null && !"".equals(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                ok = true;
            } catch (Exception e) {
            }
        }
        return ok;
    }

    /**
     * A null path makes the File constructor throw, which is caught, so the result is false.
     */
    public static final boolean fileExists(String filePath) {
        boolean exists = false;
        try {
            exists = new File(filePath).exists();
        } catch (Exception ex) {
        }
        return exists;
    }

    /**
     * Picks the largest unit that fits and divides by it, truncating: 7200000 ms ago gives 2
     * followed by the hour suffix. A time of zero or less, or one at most a minute old, gives a
     * fixed label. A time later than now gives "".
     */
    public static String timeAgo(long time) {
        String str = "";
        long current = System.currentTimeMillis();
        long ago = current - time;
        if ((ago >= 0 && ago <= ONE_MINUTE)
                || time <= 0) {
            str = "刚刚";
        } else if (ago >= ONE_MINUTE && ago < ONE_HOUR) {
            str = (ago / ONE_MINUTE) + "分钟前";
        } else if (ago >= ONE_HOUR && ago < ONE_DAY) {
            str = (ago / ONE_HOUR) + "小时前";
        } else if (ago >= ONE_DAY && ago < ONE_MONTH) {
            str = (ago / ONE_DAY) + "天前";
        } else if (ago >= ONE_MONTH && ago < ONE_YEAR) {
            str = (ago / ONE_MONTH) + "月前";
        } else if (ago >= ONE_YEAR) {
            str = (ago / ONE_YEAR) + "年前";
        }
        return str;
    }
}
