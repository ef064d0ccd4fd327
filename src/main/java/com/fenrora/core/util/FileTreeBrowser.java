/*
 * Holds a current FileTree node and navigates a directory tree from it. setRoot, setRootRecursive,
 * enterChild and navigateUp replace that node and then call load. load lists the node through the
 * filter and rebuilds the node's children only when the listing has changed. Callbacks report each
 * new child, the finished child list, and the move to the new path. With no filter given, the
 * browser itself serves as the filter and accepts every file.
 */
package com.fenrora.core.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

public final class FileTreeBrowser implements FileFilter {

	/**
	 * On a rebuild, onChildCreated fires for each child before it is appended, then
	 * onChildrenLoaded fires once. onPathChanged fires on every load, even when the children are
	 * unchanged or the listing is null.
	 */
	public interface TreeCallback {
		
		public void onPathChanged(String oldPath, String newPath);
		public void onChildrenLoaded(FileTree parent);
		public void onChildCreated(FileTree child);
		
	}
	
	private FileTree tree;
	private FileFilter filter;
	private TreeCallback callback;
	/**
	 * Only navigateUp sets this. After other moves, onPathChanged gets the path from the last
	 * upward move, or null if none has happened.
	 */
	private String lastPath;
	
	public FileTreeBrowser(String path) {
		
		this(path, null, null);
		
	}
	
	public FileTreeBrowser(String path, FileFilter fileFilter) {
		
		this(path, fileFilter, null);
		
	}
	
	public FileTreeBrowser(String path, FileFilter fileFilter, TreeCallback callback) {
		
		filter = fileFilter;
		this.callback = callback;
		
		if (filter == null) {
			
			filter = this;
			
		}

		tree = new FileTree(path);
		
	}
	
	/**
	 * isRecursive only sets the expanded flag on newly built children. No subdirectory is listed
	 * here.
	 */
	private void load(boolean isRecursive) {
		
		FileTree target = tree;
		File[] files = target.listFiles(filter);
		
		if (files != null) {
		
			// Children are rebuilt only when the listing differs from the entries the node holds.
			// When every entry matches, the old children stay.
			if (!sameChildren(target, files)) {
			
				target.clear();
				
				FileTree child = null;
				
				for (int i = 0; i < files.length; i++) {
					
					child = new FileTree(files[i].getAbsolutePath());
					child.setExpanded(isRecursive);
					
					if (callback != null) {
						
						callback.onChildCreated(child);
					
					}
					
					target.appendChild(child);
					
				}
				
				if (callback != null) {
					
					callback.onChildrenLoaded(target);
					
				}
				
			}
			
		}
		
		if (callback != null) {
			
			callback.onPathChanged(lastPath, target.getAbsolutePath());
			
		}
		
	}
	
	/**
	 * The comparison depends on order: a listing [a, b] against children [b, a] counts as changed
	 * and triggers a rebuild.
	 */
	private static boolean sameChildren(FileTree target, File[] files) {
		
		if (files.length != target.getChildCount()) {
			
			return false;
			
		}
		
		for (int i = 0; i < files.length; i++) {
			
			if (!files[i].getAbsolutePath().equals(target.childAt(i).getAbsolutePath())) {
				
				return false;
				
			}
			
		}
		
		return true;
		
	}
	
	public FileTree getChild(int index) {
		
		return tree.childAt(index);
		
	}
	
	public void refresh() {
		
		load(false);
		
	}
	
	public void setRoot(FileTree dir) {
		
		tree = dir;
		load(false);
		
	}
	
	public void setRootRecursive(FileTree dir, boolean expanded) {
		
		tree = dir;
		load(expanded);
		
	}
	
	public void setCallback(TreeCallback callback) {
		
		this.callback = callback;
		
	}
	
	/**
	 * Sets the expanded flag on the current children without listing the directory again.
	 */
	public void refreshChildren(boolean isRecursive) {
		
		FileTree parent = tree;
		
		int amount = parent.getChildCount();
		for (int i = 0; i < amount; i++) {
			
			parent.childAt(i).setExpanded(isRecursive);
			
		}
		
	}
	
	@Override
	public boolean accept(File file) {
		
		return true;
		
	}
	
	/**
	 * The index must be valid for the current children. That child becomes the current node and is
	 * loaded.
	 */
	public void enterChild(int index) {
		
		tree = tree.childAt(index);
		load(false);
		
	}
	
	/**
	 * Looks only at children that are already loaded and stops at the first one where isFile is
	 * true.
	 */
	public boolean hasFiles() {
		
		boolean ret = false;
		
		FileTree parent = tree;
		int amount = parent.getChildCount();
		
		for (int i = 0; i < amount; i++) {
			
			if (parent.childAt(i).isFile()) {
				
				ret = true;
				break;
				
			}
			
		}
		
		return ret;
		
	}
	
	public int getChildCount() {
		
		return tree.getChildCount();
		
	}
	
	public FileTree getTree() {
		
		return tree;
		
	}

	/**
	 * Returns true when no move happens. If the node reports isRoot, a node for its File.getParent
	 * path is created and linked with setParentTree. If it still reports isRoot, nothing moves.
	 * For example, at /sdcard/books with no parent node, a node for /sdcard is created, lastPath
	 * becomes /sdcard/books, /sdcard is loaded, and false is returned.
	 */
	public boolean navigateUp() {
		
		boolean atTop = true;
		
		if (tree != null) {
			
			FileTree dir = tree;
			if (dir.isRoot()) {
				
				String rootPath = dir.getParent();
				if (!TextUtils.isEmpty(rootPath)) {
					
					FileTree rootDir = new FileTree(rootPath);
					dir.setParentTree(rootDir);
					
				}
				
				if (dir.isRoot()) {
					
					return atTop;
					
				}
				
			}
			
			lastPath = dir.getAbsolutePath();
			
			tree = dir.getParentTree();
			load(false);
			
			atTop = false;
			
		}
		
		return atTop;
		
	}
    
}
