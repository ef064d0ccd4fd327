/*
 * A File that is also a TreeNode. Each node keeps its own list of children, a link to its parent
 * and an expanded flag for display. The TreeNode methods delegate to the named helpers, and
 * appendChild sets the child's parent link before storing it, so that child's isRoot turns false.
 * Leaf status comes from the filesystem through isFile, not from the child count. A directory
 * without children is therefore not a leaf.
 */
package com.fenrora.core.util;

import com.fenrora.api.tree.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileTree extends File implements TreeNode<FileTree> {

	private static final long serialVersionUID = -2612180215372361461L;

	
	private FileTree parent;
	
	private final ArrayList<FileTree> children = new ArrayList<FileTree>();
	
	private boolean expanded ;

	public FileTree(String pathname) {
		super(pathname);
	}
	
	public FileTree getParentTree() {
		return parent;
	}

	public void setParentTree(FileTree parent) {
		this.parent = parent;
	}
	
	/**
	 * An out-of-range position throws IndexOutOfBoundsException, unlike deleteChild, which ignores
	 * it.
	 */
	public FileTree childAt(int position) {
	   	return children.get(position);
	}
	
	@Override
	public boolean hasChild(){
		return children.size() > 0;
	}
	
	@Override
	public int getChildCount() {
		return children.size();
	}
	
	public void appendChild(FileTree file){
		file.setParentTree(this);
		this.children.add(file);
	}
	
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	 public void toggleExpanded() {
			expanded = !expanded;
     }

	@Override
	public void addChild(FileTree node) {
		appendChild(node);
	}

	@Override
	public void clear() {
		children.clear();
	}

	@Override
	public FileTree getFather() {
		return getParentTree();
	}


	@Override
	public boolean isLeaf() {
		return isFile();
	}

	@Override
	public boolean isRoot() {
		return parent == null;
	}

	@Override
	public void setFather(FileTree node) {
		setParentTree(node);
	}

	@Override
	public FileTree getChild(int position) {
		return childAt(position);
	}

	@Override
	public void setCacheMaxLevel(int level) {
		// 不限制缓存层级
	}
	
	@Override
	public void sort(Comparator c) {
		Collections.sort(children,c);
	}

	/**
	 * Checks direct children only, not grandchildren.
	 */
	public boolean hasFileChild(){
		for(FileTree child : children){
			if(child.isFile())
				return true;
		}
		return false;
	}

	@Override
	public void deleteChild(int position) {
		// A position outside the list is silently ignored.
		if( children.size() > 0 && position > - 1 && position < children.size())
			children.remove(position);
	}
}
