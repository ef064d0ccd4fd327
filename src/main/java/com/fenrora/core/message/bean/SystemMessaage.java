/*
 * System message record that crosses a Parcel as id, text, type name, read flag and time.
 */
package com.fenrora.core.message.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemMessaage extends RichObject
{
    private static final long serialVersionUID = 1L;

    public int messageId;
    
    public String text;
    
    public MsgType type;
    
    public boolean read;
    
    public long time;

    public SystemMessaage()
    {
    }

    public SystemMessaage(Parcel parcel)
    {
        messageId = parcel.readInt();
        text = parcel.readString();
        // valueOf throws IllegalArgumentException for a name that no MsgType has, so both sides
        // must share the same enum.
        type = MsgType.valueOf(parcel.readString());
        // The flag travels as a one-element boolean array; readBooleanArray needs the array length
        // to equal the written one, here 1.
        boolean[] b = new boolean[1];
        parcel.readBooleanArray(b);
        read = b[0];
        time = parcel.readLong();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(messageId);
        dest.writeString(text);
        // type must be set before writing, since name() is called on it.
        dest.writeString(type.name());
        dest.writeBooleanArray(new boolean[]{read});
        dest.writeLong(time);
    }

    public static final Parcelable.Creator<SystemMessaage> CREATOR = new Parcelable.Creator<SystemMessaage>()
    {
        @Override
        public SystemMessaage createFromParcel(Parcel p)
        {
            return new SystemMessaage(p);
        }

        public SystemMessaage[] newArray(int size)
        {
            return new SystemMessaage[size];
        }
    };
}
