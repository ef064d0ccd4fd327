package com.fenrora.api.tree;

import java.util.Comparator;

/**
 * Typed by the node type itself, so getFather and getChild return T without casts. Child indexes
 * are positions among the direct children.
 */
public interface TreeNode<T> {

    /**
     * Return the father node
     */
    T getFather();
    
    /**
     * Sets the father
     * @param node the node
     */
    void setFather(T node);
    
    /**
     * @return whether the node is root node
     */
    boolean isRoot();
    
    /**
     * Return whether the node is leaf node
     */
    boolean isLeaf();
    
    /**
     * Return whether the node has child node
     */
    boolean hasChild();
    
    /**
     * Delete a child in a position
     * @param index the position to delete
     */
    void deleteChild(int index);
    
    /**
     * Return the child at a position
     * @param index the position
     */
    T getChild(int index);
    
    /**
     * Add a child
     * @param child the child node
     */
    void addChild(T child);
    
    /**
     * Return the number of children
     */
    int getChildCount();
    
    /**
     * Set the max level of the cache 
     * @param maxSize the max level
     */
    void setCacheMaxLevel(int maxSize);
    
    /**
     * Clear all children
     */
    void clear();
    
    /**
     * Sort the children
     * @param comparator the comparator
     */
    void sort(Comparator<T> comparator);
}
