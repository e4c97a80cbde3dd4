// Stand-in for the maker's common module question helpers (com.xh.common.utils): builds the
// question-type library's question from a question's content, and reads a student's answer JSON.
package com.xh.common.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.xh.questiontype.bean.QTQuestion;
import com.xh.questiontype.bean.QTQuestionContent;
import com.xh.questiontype.bean.QTQuestionEntity;
import com.xh.questiontype.bean.QTResultEntity;

import java.util.ArrayList;
import java.util.List;

public final class QuestionUtils {

    private QuestionUtils() {
    }

    /**
     * A question showing content, with results (the student's work) keyed by their slot index.
     */
    public static QTQuestion getQtQuestion(QTQuestionContent content, ArrayList<QTResultEntity> results) {
        QTQuestion question = new QTQuestion();
        QTQuestionEntity entity = question.getQtQuestionEntity();
        entity.setQuestionContent(content);
        SparseArray<QTResultEntity> sparse = new SparseArray<>();
        if (results != null) {
            for (QTResultEntity result : results) {
                if (result != null) {
                    sparse.put(result.getIndex(), result);
                }
            }
        }
        entity.setResultDataSparse(sparse);
        return question;
    }

    /**
     * The results in a student's answer, a JSON array of result objects; null when the text is
     * empty or not such an array.
     */
    public static List<QTResultEntity> parseStudentAnswer(String studentAnswer) {
        if (TextUtils.isEmpty(studentAnswer)) {
            return null;
        }
        try {
            return new Gson().fromJson(studentAnswer, new TypeToken<List<QTResultEntity>>() {
            }.getType());
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
