/*
 * Stand-in for the maker's question-type library (com.xh.questiontype): the student's work on one
 * answer slot (or on the stem). Gson writes and reads it in answer payloads and handwriting files,
 * so the field names are the JSON keys.
 */
package com.xh.questiontype.bean;

import java.util.List;

public class QTResultEntity {
    /** Index of the answer slot. */
    private int index;
    /** The student's reply: stroke data, typed text, or the path/URL of a handwriting file. */
    private String stuReply;
    /** Local image rendered from the reply, if any. */
    private String stuReplyCachedBitmapPath;
    /** The student's revision. */
    private String stuReviseData;
    /** The teacher's marking. */
    private String tchCorrect;
    private String tchCorrectTempAll;
    private String tchCorrectReviseData;
    /** 0 unchecked, 1 correct, 2 wrong, 3 partly correct. */
    private byte proofreadResult;
    /** The same scale, for sectioned questions (type 10). */
    private byte sectionProofreadResult;
    /** 2 is typed input, anything else handwriting. */
    private int inputType;
    /** -1 until a section is chosen. */
    private int sectionIndex = -1;
    private boolean showProofreadRed;
    private boolean repeatRevise;
    private boolean tchRepeatRevise;
    private boolean showAnswerImg;
    private boolean seekHelp;
    private boolean exhibition;
    private boolean proofreadResultChanged;
    private float score;
    private float correctScore;
    private int answerImgLeftMargin;
    private int answerImgTopMargin;
    private float answerImgScale;
    /** Local paths or URLs of photos of the answer. */
    private List<String> photoStuReply;
    private String replyConfig;

    public QTResultEntity() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getStuReply() {
        return stuReply;
    }

    public void setStuReply(String stuReply) {
        this.stuReply = stuReply;
    }

    public String getStuReplyCachedBitmapPath() {
        return stuReplyCachedBitmapPath;
    }

    public void setStuReplyCachedBitmapPath(String stuReplyCachedBitmapPath) {
        this.stuReplyCachedBitmapPath = stuReplyCachedBitmapPath;
    }

    public String getStuReviseData() {
        return stuReviseData;
    }

    public void setStuReviseData(String stuReviseData) {
        this.stuReviseData = stuReviseData;
    }

    public String getTchCorrect() {
        return tchCorrect;
    }

    public void setTchCorrect(String tchCorrect) {
        this.tchCorrect = tchCorrect;
    }

    public String getTchCorrectTempAll() {
        return tchCorrectTempAll;
    }

    public void setTchCorrectTempAll(String tchCorrectTempAll) {
        this.tchCorrectTempAll = tchCorrectTempAll;
    }

    public String getTchCorrectReviseData() {
        return tchCorrectReviseData;
    }

    public void setTchCorrectReviseData(String tchCorrectReviseData) {
        this.tchCorrectReviseData = tchCorrectReviseData;
    }

    public byte getProofreadResult() {
        return proofreadResult;
    }

    public void setProofreadResult(byte proofreadResult) {
        this.proofreadResult = proofreadResult;
    }

    public byte getSectionProofreadResult() {
        return sectionProofreadResult;
    }

    public void setSectionProofreadResult(byte sectionProofreadResult) {
        this.sectionProofreadResult = sectionProofreadResult;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public boolean isShowProofreadRed() {
        return showProofreadRed;
    }

    public void setShowProofreadRed(boolean showProofreadRed) {
        this.showProofreadRed = showProofreadRed;
    }

    public boolean isRepeatRevise() {
        return repeatRevise;
    }

    public void setRepeatRevise(boolean repeatRevise) {
        this.repeatRevise = repeatRevise;
    }

    public boolean isTchRepeatRevise() {
        return tchRepeatRevise;
    }

    public void setTchRepeatRevise(boolean tchRepeatRevise) {
        this.tchRepeatRevise = tchRepeatRevise;
    }

    public boolean isShowAnswerImg() {
        return showAnswerImg;
    }

    public void setShowAnswerImg(boolean showAnswerImg) {
        this.showAnswerImg = showAnswerImg;
    }

    public boolean isSeekHelp() {
        return seekHelp;
    }

    public void setSeekHelp(boolean seekHelp) {
        this.seekHelp = seekHelp;
    }

    public boolean isExhibition() {
        return exhibition;
    }

    public void setExhibition(boolean exhibition) {
        this.exhibition = exhibition;
    }

    public boolean isProofreadResultChanged() {
        return proofreadResultChanged;
    }

    public void setProofreadResultChanged(boolean proofreadResultChanged) {
        this.proofreadResultChanged = proofreadResultChanged;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public float getCorrectScore() {
        return correctScore;
    }

    public void setCorrectScore(float correctScore) {
        this.correctScore = correctScore;
    }

    public int getAnswerImgLeftMargin() {
        return answerImgLeftMargin;
    }

    public void setAnswerImgLeftMargin(int answerImgLeftMargin) {
        this.answerImgLeftMargin = answerImgLeftMargin;
    }

    public int getAnswerImgTopMargin() {
        return answerImgTopMargin;
    }

    public void setAnswerImgTopMargin(int answerImgTopMargin) {
        this.answerImgTopMargin = answerImgTopMargin;
    }

    public float getAnswerImgScale() {
        return answerImgScale;
    }

    public void setAnswerImgScale(float answerImgScale) {
        this.answerImgScale = answerImgScale;
    }

    public List<String> getPhotoStuReply() {
        return photoStuReply;
    }

    public void setPhotoStuReply(List<String> photoStuReply) {
        this.photoStuReply = photoStuReply;
    }

    public String getReplyConfig() {
        return replyConfig;
    }

    public void setReplyConfig(String replyConfig) {
        this.replyConfig = replyConfig;
    }
}
