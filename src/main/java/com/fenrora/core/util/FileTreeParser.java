/*
 * Browses a directory hierarchy one level at a time. It holds the current FileTree node and fills
 * its children from the filesystem when that node becomes current. Navigation through startParse,
 * resetCurrentTree and previous swaps mCurrentTree and then calls parseTree. parseTree lists the
 * directory through mFilter and reports new children, the finished parse and the path change to
 * the optional listener. When no filter is given, the parser itself is the filter and accepts
 * every file.
 */
package com.fenrora.core.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

public final class FileTreeParser implements FileFilter{
	private FileTree mCurrentTree;
	private OnFileTreeParseListener mListener;
	private FileFilter mFilter;
	private String mOldPath;

	public FileTreeParser(String startPath){
		this(startPath, null, null);
	}
	public FileTreeParser(String startPath, FileFilter filter){
		this(startPath, filter, null);
	}
	public FileTreeParser(String startPath, FileFilter filter, OnFileTreeParseListener listener){
		mFilter = filter;
		mListener = listener;
		
		if(mFilter == null){
			mFilter = this;
		}

		mCurrentTree = new FileTree(startPath);
	}
	
	public void setOnFileTreeParseListener(OnFileTreeParseListener listener){
		mListener = listener;
	}
	
	/**
	 * Call this once after construction to populate the starting node; the constructor only
	 * creates it.
	 */
	public void startParse(){
		parseTree(false);
	}
	/**
	 * Affects only the direct children of the current node, not deeper levels.
	 */
	public void setAllChildCheck(boolean check){
		FileTree tree = mCurrentTree;
		for(int i=0, count=tree.getChildCount(); i < count; i++){
			tree.getChild(i).setCheck(check);
		}
	}
	public boolean haveFiles(){
		FileTree tree = mCurrentTree;
		for(int i=0, count=tree.getChildCount(); i < count; i++){
			if(tree.getChild(i).isFile()){
				return true;
			}
		}
		return false;
	}
	public int getChildCount(){
		return mCurrentTree.getChildCount();
	}
	public FileTree getChildTree(int index){
		return mCurrentTree.getChild(index);
	}
	public FileTree getCurrentTree(){
		return mCurrentTree;
	}
	public void resetCurrentTree(FileTree tree){
		mCurrentTree = tree;
		parseTree(false);
	}
	public void resetCurrentTree(FileTree tree, boolean check){
		mCurrentTree = tree;
		parseTree(check);
	}
	public void resetCurrentTree(int index){
		FileTree tree = mCurrentTree.getChild(index);
		mCurrentTree = tree;
		parseTree(false);
	}
	/**
	 * Moves to the father node and returns false, or returns true when no move is possible. If the
	 * node reports isRoot, a father is built from its non-empty getParent() path and isRoot is
	 * checked again, so browsing can climb above the start path. For example, from /sdcard/music a
	 * new /sdcard node is attached and parsed.
	 */
	public boolean previous(){
		boolean isRootTree = true;
		if(mCurrentTree != null){
			FileTree tree = mCurrentTree;
			isRootTree = tree.isRoot();
			if(isRootTree){
				String parent = tree.getParent();
				if(!TextUtils.isEmpty(parent)){
					tree.setFather(new FileTree(parent));
				}
				isRootTree = tree.isRoot();
			}
			if(!isRootTree){
				// Remembers the path being left so parseTree can report it as oldPath.
				mOldPath = tree.getAbsolutePath();
				mCurrentTree = (FileTree) tree.getFather();
				parseTree(false);
			}
		}
		return isRootTree;
	}
	private void parseTree(boolean check){
		FileTree tree = mCurrentTree;
		File[] fs = tree.listFiles(mFilter);

		// Children are rebuilt only when the listing has more entries than the node already holds,
		// so a revisited node keeps its children and their check states. For example, 3 stored
		// children and 5 listed files means all 3 are cleared and 5 new nodes are created; 5
		// stored and 5 listed leaves them untouched.
		if(fs != null && fs.length > tree.getChildCount()){
			tree.clear();

			FileTree childTree;
			for(int i=0, len=fs.length; i < len; i++){
				childTree = new FileTree(fs[i].getAbsolutePath());
				childTree.setCheck(check);
				if(mListener != null){
					mListener.onNewChildCreated(childTree);
				}
				tree.addChild(childTree);
			}
			if(mListener != null){
				mListener.onTreeParsed(tree);
			}
		}
		// Fires on every call, whether or not children were rebuilt. mOldPath is set only by
		// previous, so other navigation reports whatever it last held, which is null before any
		// previous call.
		if(mListener != null){
			mListener.onCurrentTreeChanged(mOldPath, tree.getAbsolutePath());
		}
	}
	@Override
	public boolean accept(File path){
		return true;
	}
	
	public static interface OnFileTreeParseListener{
		public void onNewChildCreated(FileTree tree);
		public void onCurrentTreeChanged(String oldPath, String newPath);
		public void onTreeParsed(FileTree tree);
	}
}
