/*
 * Holds the label and action string of one announcement button.
 */
package com.fenrora.core.message.bean;

public class AnnouncementButton
{
    public String text;
    public String action;
    @Override
    public String toString()
    {
        return "AnnouncementButton [text=" + text + ", action=" + action + "]";
    }
}
