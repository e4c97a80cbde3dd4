package com.xh.common.networkapi.request;

import java.util.List;

/**
 * Stand-in for the shared module's collect/un-collect request body: subject, question, the
 * categories to collect into and the action (HomeApiImpl.CANCEL_COLLECT un-collects).
 */
public class QuestionCollectRequest {
    private int subjectId;
    private String questionId;
    private List<String> categoryIdList;
    private int collect;

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public List<String> getCategoryIdList() {
        return categoryIdList;
    }

    public void setCategoryIdList(List<String> categoryIdList) {
        this.categoryIdList = categoryIdList;
    }

    public int getCollect() {
        return collect;
    }

    public void setCollect(int collect) {
        this.collect = collect;
    }
}
