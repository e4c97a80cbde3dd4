// Stand-in for the maker's common module question bean (com.xh.common.bean): the question content
// of the question-type library plus the bank's own fields.
package com.xh.common.bean;

import com.xh.questiontype.bean.QTQuestionContent;

public class QuestionBean extends QTQuestionContent {

    private int questionUserType;
    private int questionIndex;
    private int difficulty;
    private int layoutType;
    private String introduction;

    public int getQuestionUserType() {
        return questionUserType;
    }

    public void setQuestionUserType(int questionUserType) {
        this.questionUserType = questionUserType;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(int questionIndex) {
        this.questionIndex = questionIndex;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
}
