/*
 * Stand-in for the maker's question-type library (com.xh.questiontype): a question as the question
 * view shows it. sceneType: 1 answering, 2 self-check (proofread), 4 submitted. showAnswer shows the
 * reference answer and the explanation.
 */
package com.xh.questiontype.bean;

public class QTQuestion {
    private int sceneType = 1;
    private int clientType;
    private boolean showAnswer;
    private QTQuestionEntity qtQuestionEntity = new QTQuestionEntity();

    public QTQuestion() {
    }

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public boolean getShowAnswer() {
        return showAnswer;
    }

    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }

    public QTQuestionEntity getQtQuestionEntity() {
        return qtQuestionEntity;
    }

    public void setQTQuestionEntity(QTQuestionEntity qtQuestionEntity) {
        this.qtQuestionEntity = qtQuestionEntity;
    }
}
