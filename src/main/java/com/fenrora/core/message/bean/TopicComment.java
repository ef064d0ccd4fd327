/*
 * Topic comment record whose poster is kept as JSON text and parsed on request.
 */
package com.fenrora.core.message.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrora.adisk.bean.User;

public class TopicComment extends RichObject
{
    private static final long serialVersionUID = -6427914356195783583L;
    public int topicId;
    public String author;
    public String content;
    public String userJson;
    public int likes;
    public int replies;
    public int order;
    public int replyId;
    public String topicTitle;

    public TopicComment()
    {

    }

    /**
     * Parses userJson anew through User.parseUser on every call.
     */
    public User getUser()
    {
        return User.parseUser(userJson);
    }

    public String getUserJson()
    {
        return userJson;
    }

    /**
     * Reads topicId, author, content, userJson, likes and replies in the same order writeToParcel
     * writes them; changing one side without the other shifts every later field. order, replyId
     * and topicTitle are not parcelled, so a copy made here has them 0 or null.
     */
    public TopicComment(Parcel in)
    {
        topicId = in.readInt();
        author = in.readString();
        content = in.readString();
        userJson = in.readString();
        likes = in.readInt();
        replies = in.readInt();
    }

    public static final Parcelable.Creator<TopicComment> CREATOR = new Parcelable.Creator<TopicComment>()
    {
        @Override
        public TopicComment createFromParcel(Parcel p)
        {
            return new TopicComment(p);
        }

        public TopicComment[] newArray(int size)
        {
            return new TopicComment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(topicId);
        dest.writeString(author);
        dest.writeString(content);
        dest.writeString(userJson);
        dest.writeInt(likes);
        dest.writeInt(replies);
    }
}
