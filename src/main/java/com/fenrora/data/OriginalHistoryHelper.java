/*
 * Holds only an empty main method that does nothing when run.
 */
package com.fenrora.data;

public class OriginalHistoryHelper {
    public static void main(String[] args) {
        
    }
    
}
