/*
 * Holds one announcement with its buttons and orders announcements by post time.
 */
package com.fenrora.core.message.bean;

import java.util.ArrayList;

public class Announcement implements Comparable<Announcement>
{
    public String id;
    public long postTime;
    public String title;
    public String content;
    
    public ArrayList<AnnouncementButton> buttons;
    
    /**
     * Ascending by postTime, e.g. 100 against 200 gives -1. Comparing rather than subtracting
     * keeps large long times from overflowing an int.
     */
    public int compareByPostTime(Announcement another)
    {
        return postTime < another.postTime ? -1 : (postTime == another.postTime ? 0 : 1);
    }
    
    @Override
    public int compareTo(Announcement another)
    {
        return compareByPostTime(another);
    }

    @Override
    public String toString()
    {
        return "Announcement [id=" + id + ", postTime=" + postTime + ", title=" + title + ", content=" + content
                + ", buttons=" + buttons + "]";
    }

}
