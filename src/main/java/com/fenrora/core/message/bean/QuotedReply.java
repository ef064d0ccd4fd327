/*
 * Quoted reply record whose poster is kept as JSON text and parsed on request.
 */
package com.fenrora.core.message.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrora.adisk.bean.User;

public class QuotedReply extends RichObject
{
    private static final long serialVersionUID = -1434166654268270812L;
    public int replyId;
    public String userJson;
    public String quotedText;
    public String content;
    public String author;
    public int topicId;
    public String quotedContent;
    public int order;
    public QuotedReply()
    {
    }

    /**
     * Parses userJson anew through User.parseUser on every call, so callers needing it often
     * should keep the result.
     */
    public User getUser()
    {
        return User.parseUser(userJson);
    }

    public String getUserJson()
    {
        return userJson;
    }

    public int startOffset;
    public int endOffset;

    /**
     * Reads replyId, userJson, quotedText, content, startOffset and endOffset in the exact order
     * writeToParcel writes them. author, topicId, quotedContent and order are not parcelled, so a
     * copy made here has them null or 0.
     */
    public QuotedReply(Parcel in)
    {
        replyId = in.readInt();
        userJson = in.readString();
        quotedText = in.readString();
        content = in.readString();
        startOffset = in.readInt();
        endOffset = in.readInt();
    }

    public static final Parcelable.Creator<QuotedReply> CREATOR = new Parcelable.Creator<QuotedReply>()
    {
        @Override
        public QuotedReply createFromParcel(Parcel p)
        {
            return new QuotedReply(p);
        }

        public QuotedReply[] newArray(int size)
        {
            return new QuotedReply[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(replyId);
        dest.writeString(userJson);
        dest.writeString(quotedText);
        dest.writeString(content);
        dest.writeInt(startOffset);
        dest.writeInt(endOffset);
    }
}
