// Stand-in for the maker's common module table row of an offline (paper) question
// (com.xh.common.databaseapi.table): keyed by questionId; updateTime drives incremental sync.
package com.xh.common.databaseapi.table;

public class OffLineQuestion {

    private String questionId;
    private long updateTime;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
