// Stand-in for the maker's common module answer bean (com.xh.common.databaseapi.table.bean):
// studentAnswer is the student's answer as JSON text.
package com.xh.common.databaseapi.table.bean;

public class AnswerDtoBean {

    private String studentAnswer;

    public String getStudentAnswer() {
        return studentAnswer;
    }

    public void setStudentAnswer(String studentAnswer) {
        this.studentAnswer = studentAnswer;
    }
}
