// Stand-in for the wrong-answer module's room topic list (com.xh.wronganswer.home.model): the
// room's topics, and those that carry no tag yet.
package com.xh.wronganswer.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ResTopic {

    private ArrayList<TopicInfo> topicInfoRes;
    private ArrayList<TopicInfo> noTagTopicInfoRes;

    public ArrayList<TopicInfo> getTopicInfoRes() {
        return topicInfoRes;
    }

    public void setTopicInfoRes(ArrayList<TopicInfo> topicInfoRes) {
        this.topicInfoRes = topicInfoRes;
    }

    public ArrayList<TopicInfo> getNoTagTopicInfoRes() {
        return noTagTopicInfoRes;
    }

    public void setNoTagTopicInfoRes(ArrayList<TopicInfo> noTagTopicInfoRes) {
        this.noTagTopicInfoRes = noTagTopicInfoRes;
    }

    /** One topic of the room with its unread messages. */
    public static class TopicInfo implements Parcelable {

        private int topicId;
        private String title;
        private List<UnReadMsg> unreadMessageRes;

        public TopicInfo(int topicId, String title, List<UnReadMsg> unreadMessageRes) {
            this.topicId = topicId;
            this.title = title;
            this.unreadMessageRes = unreadMessageRes;
        }

        protected TopicInfo(Parcel in) {
            topicId = in.readInt();
            title = in.readString();
            unreadMessageRes = in.createTypedArrayList(UnReadMsg.CREATOR);
        }

        public int getTopicId() {
            return topicId;
        }

        public String getTitle() {
            return title;
        }

        public List<UnReadMsg> getUnreadMessageRes() {
            return unreadMessageRes;
        }

        public void setUnreadMessageRes(List<UnReadMsg> unreadMessageRes) {
            this.unreadMessageRes = unreadMessageRes;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(topicId);
            dest.writeString(title);
            dest.writeTypedList(unreadMessageRes);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<TopicInfo> CREATOR = new Creator<TopicInfo>() {
            @Override
            public TopicInfo createFromParcel(Parcel in) {
                return new TopicInfo(in);
            }

            @Override
            public TopicInfo[] newArray(int size) {
                return new TopicInfo[size];
            }
        };
    }
}
