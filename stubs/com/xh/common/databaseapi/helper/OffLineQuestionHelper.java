// Stand-in for the maker's common module offline question table (com.xh.common.databaseapi.helper):
// the rows are kept in memory for the life of the process, keyed by questionId.
package com.xh.common.databaseapi.helper;

import com.xh.common.databaseapi.table.OffLineQuestion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OffLineQuestionHelper {

    private static final Map<String, OffLineQuestion> ROWS = new LinkedHashMap<>();

    private OffLineQuestionHelper() {
    }

    /** The newest updateTime in the table; 0 when it is empty. */
    public static synchronized long getMaxUpdateTime() {
        long max = 0L;
        for (OffLineQuestion row : ROWS.values()) {
            max = Math.max(max, row.getUpdateTime());
        }
        return max;
    }

    /** Stores each row, replacing the row with the same questionId. */
    public static synchronized void insertOrUpdateList(List<OffLineQuestion> list) {
        if (list == null) {
            return;
        }
        for (OffLineQuestion row : list) {
            if (row != null) {
                ROWS.put(row.getQuestionId(), row);
            }
        }
    }
}
