// Stand-in for the wrong-answer module's task of a room (com.xh.wronganswer.home.model).
package com.xh.wronganswer.home.model;

public class TaskInfo {

    private int taskId;

    public TaskInfo(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }
}
