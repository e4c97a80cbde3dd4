// Stand-in for the wrong-answer module's room book data (com.xh.wronganswer.home.model): the
// textbook version, stage, subject and term a room works on.
package com.xh.wronganswer.home.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoomInfo implements Parcelable {

    private final String bookVersion;
    private final int stageId;
    private final int subjectId;
    private final int termId;

    public RoomInfo(String bookVersion, int stageId, int subjectId, int termId) {
        this.bookVersion = bookVersion;
        this.stageId = stageId;
        this.subjectId = subjectId;
        this.termId = termId;
    }

    protected RoomInfo(Parcel in) {
        bookVersion = in.readString();
        stageId = in.readInt();
        subjectId = in.readInt();
        termId = in.readInt();
    }

    public String getBookVersion() {
        return bookVersion;
    }

    public int getStageId() {
        return stageId;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public int getTermId() {
        return termId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookVersion);
        dest.writeInt(stageId);
        dest.writeInt(subjectId);
        dest.writeInt(termId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RoomInfo> CREATOR = new Creator<RoomInfo>() {
        @Override
        public RoomInfo createFromParcel(Parcel in) {
            return new RoomInfo(in);
        }

        @Override
        public RoomInfo[] newArray(int size) {
            return new RoomInfo[size];
        }
    };
}
