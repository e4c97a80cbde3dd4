package com.xh.common.networkapi.response;

import com.xh.common.databaseapi.table.OffLineQuestion;

import java.util.List;

/**
 * Stand-in for the shared module's answer of the offline question list: the questions.
 */
public class OfflineQuestionListResponse {
    private List<OffLineQuestion> offLineInfoDto;

    public List<OffLineQuestion> getOffLineInfoDto() {
        return offLineInfoDto;
    }
}
