// Stand-in for the wrong-answer module's submission of a room task (com.xh.wronganswer.home.model).
package com.xh.wronganswer.home.model;

public class SubmitInfo {

    private final int roomId;
    private final int taskId;
    private final int count;
    private final String bookVersion;
    private final int stageId;
    private final int subjectId;
    private final int termId;

    public SubmitInfo(int roomId, int taskId, int count, String bookVersion, int stageId, int subjectId, int termId) {
        this.roomId = roomId;
        this.taskId = taskId;
        this.count = count;
        this.bookVersion = bookVersion;
        this.stageId = stageId;
        this.subjectId = subjectId;
        this.termId = termId;
    }

    public int getRoomId() {
        return roomId;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getCount() {
        return count;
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
}
