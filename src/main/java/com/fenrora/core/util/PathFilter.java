/*
 * Holds the scan conditions in one lazily created instance: the directories to search, the
 * accepted suffixes and a minimum file size in bytes. The constructor reads them from a three-line
 * text file under PathHolder.SYS and falls back to applayDefault() when the file is missing or
 * malformed. The save* setters change only memory; save() writes the same three-line layout back,
 * and getSuffixFilter() packs the suffixes and size into a SuffixFilter.
 */
package com.fenrora.core.util;

import com.dravirio.util.PLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 后缀名过滤条件
 * <br>
 * {@link SuffixFilter}
 * 
 */
public final class PathFilter {
	String TAG = "FilterProvider";
	static PathFilter mFilter;
	/**
	 * Multiplier between the kilobytes callers use and the bytes stored in size.
	 */
	final long KB = 1024;

	public static final String FILTER_SAVE_NAME = ".filter.condi";// 过滤的缓存条件保存
																	// Name

	// 指定的文件夹列表
	String[] dirs;
	// 指定的后缀名列表
	String[] formats;
	// 最小文件尺寸，以字节为单位
	long size;

	private PathFilter() {
		// Set here as well as in getInstance(), so the static field already points at this
		// instance while the constructor runs.
		mFilter = this;
		File file = new File(PathHolder.SYS + FILTER_SAVE_NAME);
		byte[] buf = null;

		try {
			if (file.exists()) {
				buf = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				fis.read(buf);
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (buf != null) {
				// Line one is the size in bytes, line two the ';'-separated directories and line
				// three the ';'-separated suffixes; e.g. "16384\n/books\n.txt;.epub" gives size
				// 16384, dirs [/books] and formats [.txt, .epub].
				String[] fir = new String(buf).split("\n");
				// Any other line count applies the defaults.
				// getSuffixFilter() applies the defaults when formats is null.
				if (fir.length == 3) {
					try {
						size = Long.parseLong(fir[0]);
						dirs = fir[1].split(";");
						formats = fir[2].split(";");
					} catch (NumberFormatException e) {
						// A size line that is not a whole number falls back to all the defaults.
						e.printStackTrace();
						applayDefault();
					} catch (Exception e) {
						e.printStackTrace();
						applayDefault();
					}
				} else {
					applayDefault();
				}
			} else {
				applayDefault();
			}
		}

	}

	private void applayDefault() {
		PLog.i("==========================获取默认的文件路径");
		dirs = new String[1];
		dirs[0] = PathHolder.getRoot();
		formats = new String[5];
		formats[0] = ".txt";
		formats[1] = ".epub";
		formats[2] = ".umd";
		formats[3] = ".rar";
		formats[4] = ".zip";
		// 16 KB, i.e. 16384 bytes.
		size = 16 * KB;
	}

	public synchronized static PathFilter getInstance() {
		if (mFilter == null) {
			mFilter = new PathFilter();
		}
		return mFilter;
	}

	// ----------------------------分割线 以下修改代码时要注意------------------------//

	/**
	 * 保存文件大小大于某个KB的书籍文件
	 * 
	 * @param size
	 *            单位kb
	 */
	public void saveSize(long size) {
		// Input is in kilobytes and negatives clamp to 0, e.g. 20 stores 20480 and -5 stores 0;
		// nothing is persisted until save().
		if (size < 0)
			size = 0;
		this.size = KB * size;
	}

	/**
	 * 保存指定的书籍目录
	 * 
	 * @param dirDes
	 */
	public void saveDirectorys(String[] dirDes) {
		dirs = dirDes;
	}

	/**
	 * @param formats
	 *            设置过滤格式
	 */
	public void saveFormats(String[] formats) {
		this.formats = formats;
	}

	/**
	 * 将当前的过滤条件保存到配置文件
	 */
	public void save() {
		File file = new File(PathHolder.SYS + FILTER_SAVE_NAME);
		try {
			// Builds the layout the constructor reads; e.g. size 20480, dirs [/a, /b] and formats
			// [.txt] give "20480\n/a;/b\n.txt".
			String filter = size + "\n";

			for (String d : dirs) {
				filter += d + ";";
			}
			// Drops the trailing ';' left by the loop.
			filter = filter.substring(0, filter.length() - 1);

			filter += "\n";

			for (String fs : formats) {
				filter += fs + ";";
			}

			filter = filter.substring(0, filter.length() - 1);

			if (file.exists())
				file.delete();
			file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(filter.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ------------------------修改分割线--------------------------//

	/**
	 * @return 书籍所在的目录们.<br>
	 */
	public String[] getDirectorys() {
		PLog.i("getdirectorys........." + Arrays.asList(dirs).toString());
		return dirs;
	}

	/**
	 * @return 文件忽略大小(单位:Kb)
	 */
	public String getSizeForString() {
		// Integer division truncates, so 16500 bytes read from the file shows as "16".
		return "" + size / KB;
	}

	/**
	 * 获取后缀名过滤器
	 * 
	 * @return
	 */
	public SuffixFilter getSuffixFilter() {
		// The set drops repeated suffixes, and size is passed on in bytes.
		Set<String> fs = new HashSet<String>();
		if (formats == null) {
			applayDefault();
		}
		for (String f : formats) {
			fs.add(f);
		}
		return new SuffixFilter(fs, size);
	}
}
