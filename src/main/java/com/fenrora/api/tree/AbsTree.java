/*
 * Contract for a tree node whose type T is also the parent and child type. It covers parent links,
 * indexed child access, adding and deleting children, root and leaf checks, sorting children with
 * a comparator, clearing, and a cache level limit.
 */
package com.fenrora.api.tree;

import java.util.Comparator;

/**
 * 树节点
 * 
 */
public interface AbsTree<T> {

    public void setFather(T father);

    public T getFather();

    public T getChild(int index);

    public void deleteChild(int index);

    public int getChildCount();

    public boolean hasChild();

    public void addChild(T child);

    public boolean isRoot();

    public boolean isLeaf();

    public void sort(Comparator<T> comparator);

    public void clear();

    public void setCacheMaxLevel(int level);
}
