/*
 * Scans files asynchronously for the AvAsyncScanner base class. Starting from each root directory,
 * it walks every subdirectory without recursion and turns every accepted file into a
 * FileIndexHolder. A file is flagged hidden unless the shared FileIndexCache already contains its
 * path, and each unknown file calls markPending on that cache. After the walk, results are
 * optionally sorted, and the base dispatchMessage reports whether anything was found.
 */
package com.fenrora.util;

import android.os.Handler;

import com.fenrora.api.core.AvAsyncScanner;
import com.fenrora.api.network.FormatDetector;
import com.fenrora.core.util.ExtensionFileFilter;
import com.fenrora.core.util.FileIndexCache;
import com.fenrora.core.util.FileIndexHolder;
import com.dravirio.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public class FileScanner extends AvAsyncScanner<FileIndexHolder> {
	/**
	 * Set only by the roots constructor. Otherwise scan fills it the first time with the single
	 * base path, and that value then stays for later scans.
	 */
	String[] roots; 
	
	String[] skipNames = new String[]{"ringtones"
			, "video"
			, "font"
			, "fonts"
			, "log"
			, "logs"
			, "pictures"
			, "music"
			, "musics"
			, "dev"
			, "etc"
			, "ret"};

	public FileScanner(Handler handler) {
		super(handler, null, null);
	}

	/**
	 * 
	 * @param handler
	 * @param filter
	 * @param roots 要扫描的根目录集合
	 */
	public FileScanner(Handler handler, ExtensionFileFilter filter, String[] roots) {
		super(handler, null, filter);
		
		this.roots = roots;
	}
	

	public FileScanner(Handler handler, String path) {
		super(handler, path, null);
	}
	
	public FileScanner(Handler handler, String path, ExtensionFileFilter filter) {
		super(handler, path, filter);
	}
	
	public FileScanner(Handler handler, boolean changeLastModified) {
		super(handler, changeLastModified);
	}
	
	final String tag = "FileScanner";
	
	/**
	 * A process-wide singleton shared with other users of the index.
	 */
	FileIndexCache indexStore = FileIndexCache.getInstance();
	
	/**
	 * Depth-first walk with an explicit stack, so deep trees cannot overflow the call stack. Only
	 * entries that txtFilter accepts are seen, including directories. listFiles returning null,
	 * for example when a directory cannot be read, skips that directory.
	 */
	private void scanDirectory(ArrayList<FileIndexHolder> results, File base, ExtensionFileFilter txtFilter){
		Stack<String> stack = new Stack<String>();
		File[] files = base.listFiles(txtFilter);
		if(files == null)
			return;//permission
		
		FileIndexHolder holder = null;
		for(int i = 0; i < files.length; ++i){
			File f = files[i];
			if(f.isDirectory()){
				stack.add(f.getAbsolutePath());
				continue;
			}
			holder = new FileIndexHolder();
			holder.setName(f.getAbsolutePath());
			holder.setSortKey(FileUtils.describeFile(f,""));
			// Known paths stay visible. New paths are hidden and mark the cache as having pending
			// entries.
			if(indexStore.containsPath(f.getAbsolutePath())){
				holder.setHidden(false);
			} else {
				holder.setHidden(true);
				indexStore.markPending();
			}
			results.add(holder);
		}
		String cur = null;
		while(!stack.isEmpty()){
			cur = stack.pop();
			files = new File(cur).listFiles(txtFilter);
			if(files == null)
				continue;
			for(int i = 0; i < files.length; ++i){
				File file = files[i];
				if(file.isDirectory()){
					stack.add(file.getAbsolutePath());
					continue;
				}
				holder = new FileIndexHolder();
				holder.setName(file.getAbsolutePath());
				holder.setSortKey(FileUtils.describeFile(file,""));
				if(indexStore.containsPath(file.getAbsolutePath())){
					holder.setHidden(false);
				} else {
					holder.setHidden(true);
					indexStore.markPending();
				}
				results.add(holder);
			}
		}
	}
	
	@Override
	protected void scan(ArrayList<FileIndexHolder> results, String path, 
			ExtensionFileFilter txtFilter, boolean changeLastModified) {
		// With no filter, the accepted extensions come from FormatDetector. The boolean argument
		// is passed through unchanged.
		if(null == txtFilter)
			txtFilter = new ExtensionFileFilter(FormatDetector.getReadableExtensions(),true);
		
		if(null == roots){
			roots = new String[1];
			roots[0] = path;
		}
		
		long startTime = System.currentTimeMillis();
		for(String root: roots){
			scanDirectory(results,new File(root),txtFilter);
		}
		AppLog.logVerbose(tag, "====================================>共耗时："+(System.currentTimeMillis()-startTime));
		// Sorting uses FileIndexHolder's natural ordering and happens only when changeLastModified
		// is set.
		if (changeLastModified){
			Collections.sort(results);
		}
		
		// 100：扫描到文件，101：没有文件
		if(results.size() > 0){
			dispatchMessage(SCAN_FINISHED, "");
		} else {
			dispatchMessage(SCAN_FAILED, "");
		}
	}

}
