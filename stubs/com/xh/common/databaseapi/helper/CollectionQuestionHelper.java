// Stand-in for the maker's common module collected-question table
// (com.xh.common.databaseapi.helper): the rows are kept in memory for the life of the process.
// A row is keyed by its local id, which the table assigns on first insert.
package com.xh.common.databaseapi.helper;

import com.xh.common.databaseapi.table.CollectQuestion;
import com.xh.common.networkapi.request.QuestionCollectRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CollectionQuestionHelper {

    private static final Map<Long, CollectQuestion> ROWS = new LinkedHashMap<>();
    private static long nextId = 1L;

    private CollectionQuestionHelper() {
    }

    /** The newest updateTime in the table; 0 when it is empty. */
    public static synchronized long getMaxUpdateTime() {
        long max = 0L;
        for (CollectQuestion row : ROWS.values()) {
            max = Math.max(max, row.getUpdateTime());
        }
        return max;
    }

    /**
     * The stored row of this subject and question. When there is none: a new, unsaved row for them
     * if createIfAbsent, else null.
     */
    public static synchronized CollectQuestion getCollectQuestion(int subjectId, String questionId, boolean createIfAbsent) {
        for (CollectQuestion row : ROWS.values()) {
            if (matches(row, subjectId, questionId)) {
                return row;
            }
        }
        if (!createIfAbsent) {
            return null;
        }
        CollectQuestion row = new CollectQuestion();
        row.setSubjectId(subjectId);
        row.setQuestionId(questionId);
        return row;
    }

    /** Rows changed after updateTime, of one subject or, when subjectId is null, of all. */
    public static synchronized List<CollectQuestion> getCollectQuestionByUpdateTime(Integer subjectId, long updateTime) {
        List<CollectQuestion> result = new ArrayList<>();
        for (CollectQuestion row : ROWS.values()) {
            if (row.getUpdateTime() > updateTime && (subjectId == null || row.getSubjectId() == subjectId)) {
                result.add(row);
            }
        }
        return result;
    }

    public static synchronized void insertOrUpdateList(List<CollectQuestion> list) {
        if (list == null) {
            return;
        }
        for (CollectQuestion row : list) {
            insertOrReplace(row);
        }
    }

    /**
     * Stores the row under its id; a row without an id replaces the stored row of the same
     * subject and question, or gets a new id.
     */
    public static synchronized void insertOrReplace(CollectQuestion row) {
        if (row == null) {
            return;
        }
        if (row.getId() == null) {
            CollectQuestion stored = getCollectQuestion(row.getSubjectId(), row.getQuestionId(), false);
            row.setId(stored != null ? stored.getId() : nextId++);
        }
        ROWS.put(row.getId(), row);
    }

    /** Removes the rows of this subject and question (only that collect when collectId is set). */
    public static synchronized void deleteCollectQuestion(int subjectId, String questionId, Long collectId) {
        Iterator<CollectQuestion> iterator = ROWS.values().iterator();
        while (iterator.hasNext()) {
            CollectQuestion row = iterator.next();
            if (matches(row, subjectId, questionId)
                    && (collectId == null || row.getCollectId() == null || collectId.equals(row.getCollectId()))) {
                iterator.remove();
            }
        }
    }

    /** A row for a question just collected on the server under collectId, changed now. */
    public static CollectQuestion toCollectQuestion(QuestionCollectRequest request, Long collectId) {
        CollectQuestion row = new CollectQuestion();
        row.setCollectId(collectId);
        row.setSubjectId(request.getSubjectId());
        row.setQuestionId(request.getQuestionId());
        row.setCategoryIdList(request.getCategoryIdList() == null ? null : new ArrayList<>(request.getCategoryIdList()));
        row.setUpdateTime(System.currentTimeMillis());
        return row;
    }

    private static boolean matches(CollectQuestion row, int subjectId, String questionId) {
        return row.getSubjectId() == subjectId
                && (questionId == null ? row.getQuestionId() == null : questionId.equals(row.getQuestionId()));
    }
}
