/*
 * Stand-in for the maker's question-type library (com.xh.questiontype): a question's content with
 * the student's work on it: the stem notes (stemData) and one result per answer slot, keyed by the
 * slot index (resultDataSparse).
 */
package com.xh.questiontype.bean;

import android.util.SparseArray;

public class QTQuestionEntity {
    private QTQuestionContent questionContent = new QTQuestionContent();
    private QTResultEntity stemData;
    private SparseArray<QTResultEntity> resultDataSparse;

    public QTQuestionEntity() {
    }

    public QTQuestionContent getQuestionContent() {
        return questionContent;
    }

    public void setQuestionContent(QTQuestionContent questionContent) {
        this.questionContent = questionContent;
    }

    public QTResultEntity getStemData() {
        return stemData;
    }

    public void setStemData(QTResultEntity stemData) {
        this.stemData = stemData;
    }

    public SparseArray<QTResultEntity> getResultDataSparse() {
        return resultDataSparse;
    }

    public void setResultDataSparse(SparseArray<QTResultEntity> resultDataSparse) {
        this.resultDataSparse = resultDataSparse;
    }
}
