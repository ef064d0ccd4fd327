/*
 * Remembers the page-start positions the reader has already reached, as (webPageId, position)
 * pairs packed into int blocks of 30 slots, so the next or previous page start can be looked up
 * again. recordAfter and recordBefore extend the chain at its tail or head when the old position
 * matches that end. Otherwise they discard everything and restart from the new position. findNext,
 * findPrevious and contains scan the blocks for a pair and read its neighbour. Blocks run from
 * earliest to latest, unused slots hold NO_POSITION, and the list always holds at least one block,
 * so get(0) and get(size-1) need no checks.
 */
package com.dravirio.layout;

import com.dravirio.bean.EpubPositionBean;
import com.dravirio.log.AppLog;

import java.util.ArrayList;
import java.util.Arrays;

public class PagePositionIndex {
    public static final int NO_POSITION = -1;
    /**
     * Thirty slots, that is fifteen pairs: each even index holds a webPageId and the odd index
     * after it holds its position.
     */
    private static final int PAGE_SIZE = 60 / 2;
    private ArrayList<int[]> positions = new ArrayList<int[]>();
    
    public PagePositionIndex() {
        int[] page = new int[PAGE_SIZE];
        Arrays.fill(page, NO_POSITION);
        this.positions.add(page);
    } 
    
    public EpubPositionBean findNext(int webPageId, int position) {        
        EpubPositionBean result = new EpubPositionBean(-1, -1);
        if (webPageId == NO_POSITION || position == NO_POSITION) {
            return result;
        }
        
        for (int i = this.positions.size() - 1; i >= 0; i--) {
            int[] page = this.positions.get(i);
            // Scanning from the latest block, only the first block whose head is before the
            // target, or in the same chapter and not after the position, is searched. A head of
            // NO_POSITION also counts as before.
            if (page[0] < webPageId) {
                // page starts before the target chapter
                for (int j = 0; j < PAGE_SIZE - 2; j+=2) {
                    // The last pair is never a key here because its successor lies in the next
                    // block, which recordAfter starts with a copy of that same pair. Example:
                    // block [3,0,3,120,3,250,-1,...] with (3,120) returns (3,250); with (3,250) it
                    // returns (-1,-1) since nothing follows yet.
                    if (page[j] == webPageId && page[j+1] == position) {
                        result.webPageId = page[j+2];
                        result.position = page[j+3];
                        break;
                    }
                }
                break;
            }
            else if (page[0] == webPageId && page[1] <= position) {
                // search from current page
                for (int j = 0; j < PAGE_SIZE - 2; j+=2) {
                    if (page[j] == webPageId && page[j+1] == position) {
                        result.webPageId = page[j+2];
                        result.position = page[j+3];
                        break;
                    }
                }     
                break;
            } 
        }
        return result;
    }   
    
    public EpubPositionBean findNext(EpubPositionBean oldPos) {
        return findNext(oldPos.webPageId, oldPos.position);
    }
    
    public EpubPositionBean findPrevious(int webPageId, int position) {        
        EpubPositionBean result = new EpubPositionBean(-1, -1);
        if (webPageId != NO_POSITION && position != NO_POSITION) {
            // The last block is left out of this loop because its tail may be unfilled. It is
            // searched after the loop in every case, including after a break that found nothing.
            for (int i = 0; i < this.positions.size() - 1; i++) {
                int[] page = this.positions.get(i);
                if (page[PAGE_SIZE - 2] > webPageId) {
                    // page ends after the target chapter
                    for (int j = PAGE_SIZE - 2; j > 1; j -= 2) {
                        // Pair 0 is never a key because its predecessor is the tail of the block
                        // before, which recordBefore fills with a copy of the same pair.
                        if (page[j] == webPageId && page[j+1] == position) {
                            result.webPageId = page[j - 2];
                            result.position = page[j - 1];
                            return result;
                        }
                    }
                    break;
                }
                else if (page[PAGE_SIZE - 2] == webPageId && page[PAGE_SIZE - 1] >= position) {
                    // search from current page
                    for (int j = PAGE_SIZE - 2; j > 1; j -= 2) {
                        if (page[j] == webPageId && page[j+1] == position) {
                            result.webPageId = page[j - 2];
                            result.position = page[j - 1];
                            return result;
                        }
                    }                       
                    break;
                }
            }
            // search in last page
            int[] page = this.positions.get(this.positions.size() - 1);
            for (int j = PAGE_SIZE - 2; j > 1; j -= 2) {
                if (page[j] == webPageId && page[j+1] == position) {
                    result.webPageId = page[j - 2];
                    result.position = page[j - 1];
                    break;
                }
            }               
        }   
        
        return result; 
    }
    
    public void dump() {
        StringBuilder sb = new StringBuilder();
        for (int[] p : positions) {
            for (int pos : p) {
                sb.append(pos);
                sb.append(",");
            }
        }
        
        AppLog.logVerbose(sb.toString());
    }

    public void recordAfter(int oldWebPageId, int oldPosition,
        int newWebPageId, int newPosition) {
        int[] page = null;      
        if (oldPosition != NO_POSITION) {         
            page = this.positions.get(this.positions.size() - 1);
                  
            // When the block's final pair is the old position, the block is full, so a new block
            // starts with a copy of that pair followed by the new one.
            if (page[PAGE_SIZE - 2] == oldWebPageId && page[PAGE_SIZE - 1] == oldPosition) {
                // new page            
                page = new int[PAGE_SIZE];
                Arrays.fill(page, NO_POSITION);
                page[0] = oldWebPageId;
                page[1] = oldPosition;
                page[2] = newWebPageId;
                page[3] = newPosition;
                this.positions.add(page);
                return;
            }
            // Walks the odd (position) slots down from 27 to the last filled pair, and writes the
            // new pair just after it only if that pair equals the old position. Example:
            // [3,0,3,120,-1,...] with old (3,120) and new (3,250) stops at slot 3 and fills slots
            // 4 and 5.
            for (int j = PAGE_SIZE - 3; j >= 0; j -= 2) {
                if (page[j] == NO_POSITION) {
                    continue;
                }
                else if (page[j] == oldPosition && page[j - 1] == oldWebPageId) {
                    // append after the last recorded entry
                    page[j + 1] = newWebPageId;
                    page[j + 2] = newPosition;
                    return;
                }
                break;
            }            
        }        
        // start over from the new position
        positions.clear();
        // Reached when there is no old position, the last filled pair differs from it, or the
        // block is empty, so any non-consecutive move discards the whole index.
        page = new int[PAGE_SIZE];
        Arrays.fill(page, NO_POSITION);
        page[0] = newWebPageId;
        page[1] = newPosition;
        this.positions.add(page);
    }
    
    public void recordBefore(int oldWebPageId, int oldPosition,
        int newWebPageId, int newPosition) {
        int[] page = null;        
        if (oldPosition != NO_POSITION) {
            page = this.positions.get(0);
            
            // Mirror of recordAfter at the front: a new block holding the new pair and then the
            // old one is placed at index 0, filled from its end.
            if (page[0] == oldWebPageId && page[1] == oldPosition) {
                // prepend a new page that ends at the old position
                page = new int[PAGE_SIZE];
                Arrays.fill(page, NO_POSITION);
                page[PAGE_SIZE - 4] = newWebPageId;
                page[PAGE_SIZE - 3] = newPosition;
                page[PAGE_SIZE - 2] = oldWebPageId;
                page[PAGE_SIZE - 1] = oldPosition;
                this.positions.add(0, page);
                return;
            }
            
            // Walks the even (webPageId) slots up from 2 to the first filled pair and, if it
            // equals the old position, writes the new pair into the two slots before it.
            for (int j = 2; j < PAGE_SIZE; j += 2) {
                if (page[j] == NO_POSITION) {
                    continue;
                }
                else if (page[j + 1] == oldPosition && page[j] == oldWebPageId) {
                    // insert before the first recorded entry
                    page[j - 2] = newWebPageId;
                    page[j - 1] = newPosition;
                    return;
                }
                break;
            }        
        }
        // start over from the new position
        positions.clear();
        page = new int[PAGE_SIZE];
        Arrays.fill(page, NO_POSITION);
        page[0] = newWebPageId;
        page[1] = newPosition;
        positions.add(page);
    }
    
    /**
     * Unlike clear, which leaves one empty block, this seeds the index with the given pair.
     */
    public void reset(int webPageId, int position) {         
        positions.clear();
        int[] page = new int[PAGE_SIZE];
        Arrays.fill(page, NO_POSITION);
        page[0] = webPageId;
        page[1] = position;
        positions.add(page);
    }
    
    /**
     * Uses the same block selection as findNext(). The last pair of a block is not
     * checked.
     */
    public boolean contains(int webPageId, int position) {         
        if (webPageId == NO_POSITION || position == NO_POSITION) {
            return false;
        }
        
        for (int i = this.positions.size() - 1; i >= 0; i--) {
            int[] page = this.positions.get(i);
            if (page[0] < webPageId) {
                // page starts before the target chapter
                for (int j = 0; j < PAGE_SIZE - 2; j+=2) {
                    if (page[j] == webPageId && page[j+1] == position) {
                        return true;
                    }
                }
                break;
            }
            else if (page[0] == webPageId && page[1] <= position) {
                // search from current page
                for (int j = 0; j < PAGE_SIZE - 2; j+=2) {
                    if (page[j] == webPageId && page[j+1] == position) {
                        return true;
                    }
                }     
                break;
            } 
        }
        return false;
    }
    
    public void clear() {
        positions.clear();
        int[] page = new int[PAGE_SIZE];
        Arrays.fill(page, PagePositionIndex.NO_POSITION);
        this.positions.add(page);
    }    
}
