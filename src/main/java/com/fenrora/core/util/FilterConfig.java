package com.fenrora.core.util;

import com.dravirio.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class FilterConfig {
	static FilterConfig instance;
	String tag = "FilterProvider";
	String[] dirs;
	String[] extensions;
	final long unitBytes = 1024;
	public static final String FILTER_FILE_SUFFIX = ".filter.condi";
	long sizeBytes;

	public synchronized static FilterConfig getInstance() {
		return instance == null ? instance = new FilterConfig() : instance;
	}
	
	private FilterConfig() {
		instance = this;
		byte[] data = null;
		String[] lines;
		File f = new File(AppPaths.SYS_DIR+ FILTER_FILE_SUFFIX);
		try {
			if (f.exists()) {
				data = new byte[(int) f.length()];
				FileInputStream fis = new FileInputStream(f);
				fis.read(data);
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// stored format: size, dirs and extensions on three lines
			if(data != null){
				lines = new String(data).split("\n");
				if(lines.length == 3){
					try {
						sizeBytes = Long.parseLong(lines[0]);
						dirs = lines[1].split(";");
						extensions = lines[2].split(";");
					} catch (NumberFormatException e) {
						e.printStackTrace();
						loadDefaults();
					} catch(Exception e) {
						e.printStackTrace();
						loadDefaults();
					}
				} else
					loadDefaults();
			}else
				loadDefaults();
		}
	}
	
	private void loadDefaults(){
		AppLog.logVerbose("==========================获取默认的文件路径");
		dirs = new String[1];
		dirs[0] = AppPaths.getStorageRoot();
		extensions = new String[5];
		extensions[0] = ".txt";
		extensions[1] = ".epub";
		extensions[2] = ".umd";
		extensions[3] = ".rar";
		extensions[4] = ".zip";
		sizeBytes = 1024 * 16;
	}

	public void setSizeKb(long sizeKb) {
		this.sizeBytes = unitBytes * (sizeKb < 0 ? 0 : sizeKb);
	}

	public void setDirs(String[] dirs) {
		this.dirs = dirs;
	}

	public void save() {
		File f = new File(AppPaths.SYS_DIR+ FILTER_FILE_SUFFIX);
		try {
			String text = sizeBytes + "\n";
			for (String s : dirs)
				text += s + ";";
			text = text.substring(0, text.length() - 1) + "\n";
			for (String s : extensions)
				text += s + ";";
			text = text.substring(0, text.length() - 1);
			if(f.exists())
				f.delete();
			f.createNewFile();
			FileOutputStream output = new FileOutputStream(f);
			output.write(text.getBytes());
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setExtensions(String[] extensions) {
		this.extensions = extensions;
	}

	public String[] getDirs() {
		AppLog.logVerbose("getdirectorys........."+ Arrays.asList(dirs).toString());
		return dirs;
	}

	public String getSizeKb() {
		return (sizeBytes / unitBytes) + "";
	}

	public ExtensionFileFilter getFilter() {
		Set<String> set = new HashSet<String>();
		if (extensions == null)
			loadDefaults();
		for (String s : extensions)
			set.add(s);
		return new ExtensionFileFilter(set, sizeBytes);
	}
}
