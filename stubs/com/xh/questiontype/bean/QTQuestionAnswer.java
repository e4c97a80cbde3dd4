/*
 * Stand-in for the maker's question-type library (com.xh.questiontype): one reference answer slot of
 * a question. Gson reads it from the server's "answerFiles", so the field names are the JSON keys.
 */
package com.xh.questiontype.bean;

public class QTQuestionAnswer {
    private int index;
    /** How the slot is answered; 2 is typed input, anything else handwriting. */
    private int inputType;
    private int answerContentType;
    private String answerContent;

    public QTQuestionAnswer() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getAnswerContentType() {
        return answerContentType;
    }

    public void setAnswerContentType(int answerContentType) {
        this.answerContentType = answerContentType;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }
}
