// Stand-in for the wrong-answer module's unread message of a topic (com.xh.wronganswer.home.model);
// type tells the kind of message (6 is the kind the room clears once read).
package com.xh.wronganswer.home.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UnReadMsg implements Parcelable {

    private int type;

    public UnReadMsg(int type) {
        this.type = type;
    }

    protected UnReadMsg(Parcel in) {
        type = in.readInt();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UnReadMsg> CREATOR = new Creator<UnReadMsg>() {
        @Override
        public UnReadMsg createFromParcel(Parcel in) {
            return new UnReadMsg(in);
        }

        @Override
        public UnReadMsg[] newArray(int size) {
            return new UnReadMsg[size];
        }
    };
}
