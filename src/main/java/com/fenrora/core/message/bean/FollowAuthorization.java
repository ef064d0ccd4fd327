/*
 * Follow request record that crosses a Parcel as userId, nickname, avatarUrl and status, read back
 * in the same order they are written.
 */
package com.fenrora.core.message.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class FollowAuthorization extends RichObject
{
    private static final long serialVersionUID = 4980618016305447418L;
    public int userId;
    public String nickname;
    public String avatarUrl;
    public int status;
    public String user;
    public int applicationId;
    public String additionalInfo;

    public FollowAuthorization()
    {
        super();
    }
    
    /**
     * The read order must match writeToParcel exactly. user, applicationId and additionalInfo are
     * not in the parcel, so a copy built here has them null or 0.
     */
    public FollowAuthorization(Parcel parcel)
    {
        super();
        userId = parcel.readInt();
        nickname = parcel.readString();   
        avatarUrl = parcel.readString();
        status = parcel.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(userId);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<FollowAuthorization> CREATOR = new Parcelable.Creator<FollowAuthorization>()
    {
        @Override
        public FollowAuthorization createFromParcel(Parcel p)
        {
            return new FollowAuthorization(p);
        }

        public FollowAuthorization[] newArray(int size)
        {
            return new FollowAuthorization[size];
        }
    };
}
