/*
 * Stand-in for the maker's question-type library (com.xh.questiontype): a plain view that shows one
 * QTQuestion and takes the student's work on it. It is no rebuild of the maker's renderer:
 * - the stem is shown as text (HTML when its content type is 2) under a handwriting canvas for notes
 *   (id "qt_stem_hw", looked up by name in the app's resources), kept in stemData;
 * - each answer slot gets a handwriting canvas, or a text field for typed slots (inputType 2, or
 *   question types answered without handwriting); its result is the slot's QTResultEntity in
 *   resultDataSparse, created here for slots that have none yet;
 * - scene 1 takes answers, scene 2 asks the student to mark each slot right, partly right or
 *   wrong (proofreadResult 1/3/2), scene 4 shows the marks; showAnswer adds the reference answers
 *   and the explanation.
 * getQuestion() writes what is on screen back into the question and returns it.
 */
package com.xh.questiontype;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xh.questiontype.bean.QTQuestion;
import com.xh.questiontype.bean.QTQuestionAnswer;
import com.xh.questiontype.bean.QTQuestionContent;
import com.xh.questiontype.bean.QTQuestionEntity;
import com.xh.questiontype.bean.QTResultEntity;
import com.zhitongyunle.xh_handwriting.HandWritingView;

import java.util.ArrayList;
import java.util.List;

public class QTQuestionView extends FrameLayout {

    /** Told when the stem has been laid out for a newly set question. */
    public interface OnStemViewLoadFinishedListener {
        void onStemViewLoadFinished();
    }

    /** Told when a picture in the stem is tapped. */
    public interface OnStemImgClickListener {
        void onStemImgClick(String imageUrl);
    }

    /** Told when a listening item's play control is tapped. */
    public interface OnQTListeningClickListener {
        void onListeningClick(String audioUrl);
    }

    private static final int[] NO_HANDWRITING_TYPES = {1, 2, 7, 9, 10, 11, 12};
    private static final int TYPED_INPUT = 2;
    private static final int RESULT_CORRECT = 1;
    private static final int RESULT_WRONG = 2;
    private static final int RESULT_PARTLY = 3;

    /** One answer slot on screen. */
    private static final class AnswerSlot {
        QTResultEntity result;
        HandWritingView canvas;
        EditText textField;
        /** The reply as bound, and whether the canvas could draw it. */
        String boundReply;
        boolean boundReplyDrawn;
        final List<TextView> markButtons = new ArrayList<>();
    }

    private final LinearLayout body;
    private final FrameLayout stemView;
    private final TextView stemText;
    private final HandWritingView stemCanvas;
    private final LinearLayout answerColumn;
    private final LinearLayout answerContainer;
    private final TextView answerPanel;
    private final List<AnswerSlot> slots = new ArrayList<>();
    private QTQuestion question;
    private String boundStemReply;
    private boolean boundStemReplyDrawn;
    private QTHWHelper.HWConfig hwConfig;
    private OnStemViewLoadFinishedListener stemViewLoadFinishedListener;
    private boolean sideBySide;

    public QTQuestionView(Context context) {
        this(context, null);
    }

    public QTQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollView scrollView = new ScrollView(context);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        body.setPadding(pad, pad, pad, pad);
        scrollView.addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        stemView = new FrameLayout(context);
        stemView.setMinimumHeight(dp(120));
        stemText = new TextView(context);
        stemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        stemText.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        stemView.addView(stemText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        stemCanvas = new HandWritingView(context);
        int stemCanvasId = getResources().getIdentifier("qt_stem_hw", "id", context.getPackageName());
        stemCanvas.setId(stemCanvasId != 0 ? stemCanvasId : View.generateViewId());
        stemView.addView(stemCanvas, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        answerColumn = new LinearLayout(context);
        answerColumn.setOrientation(LinearLayout.VERTICAL);
        answerContainer = new LinearLayout(context);
        answerContainer.setOrientation(LinearLayout.VERTICAL);
        answerColumn.addView(answerContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        answerPanel = new TextView(context);
        answerPanel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        answerPanel.setTextColor(Color.rgb(0x1B, 0x5E, 0x20));
        answerPanel.setPadding(0, dp(12), 0, 0);
        answerColumn.addView(answerPanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        body.addView(stemView);
        body.addView(answerColumn);
        applyBodyLayout();
    }

    /** Stem beside answers (true) or stacked (false); set by QTMixedLayoutHelper. */
    public void setSideBySide(boolean sideBySide) {
        if (this.sideBySide == sideBySide) {
            return;
        }
        this.sideBySide = sideBySide;
        applyBodyLayout();
    }

    private void applyBodyLayout() {
        body.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams stemParams;
        LinearLayout.LayoutParams answerParams;
        if (sideBySide) {
            stemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            answerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            answerParams.leftMargin = dp(12);
        } else {
            stemParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            answerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            answerParams.topMargin = dp(12);
        }
        if (stemView.getLayoutParams() != null && stemView.getLayoutParams().height > 0) {
            // Keep a height the stem was given from outside (QTHandWriteViewFactor's callers).
            stemParams.height = stemView.getLayoutParams().height;
        }
        stemView.setLayoutParams(stemParams);
        answerColumn.setLayoutParams(answerParams);
    }

    /** The question with the work on screen written back into it; null before a question is set. */
    public QTQuestion getQuestion() {
        syncToQuestion();
        return question;
    }

    public void setQuestion(QTQuestion question) {
        this.question = question;
        bind();
    }

    /** The stem part, holding the stem text and the note canvas "qt_stem_hw". */
    public View getQtStemView() {
        return stemView;
    }

    public void setHWConfig(QTHWHelper.HWConfig config) {
        this.hwConfig = config;
        QTHWHelper.apply(stemCanvas, config);
        for (AnswerSlot slot : slots) {
            QTHWHelper.apply(slot.canvas, config);
        }
    }

    public void setOnStemViewLoadFinishedListener(OnStemViewLoadFinishedListener listener) {
        this.stemViewLoadFinishedListener = listener;
    }

    /** This plain view draws stem pictures inline without tap handling, so it never calls this. */
    public void setStemImgListener(OnStemImgClickListener listener) {
    }

    /** This plain view has no audio controls, so it never calls this. */
    public void setQTListeningClickListener(OnQTListeningClickListener listener) {
    }

    /** This plain view scrolls as one piece and has no collapsing stem header to limit. */
    public void setScrollHeaderLimitHeight(int height) {
    }

    /** See {@link #setScrollHeaderLimitHeight(int)}. */
    public void setScrollHeaderLimitMarginBottom(int marginBottom) {
    }

    /** Stops the canvases and drops the listener; the question object is left as it is. */
    public void release() {
        stemCanvas.release();
        for (AnswerSlot slot : slots) {
            if (slot.canvas != null) {
                slot.canvas.release();
            }
        }
        stemViewLoadFinishedListener = null;
    }

    private void bind() {
        answerContainer.removeAllViews();
        slots.clear();
        stemCanvas.clear();
        if (question == null) {
            stemText.setText("");
            answerPanel.setVisibility(GONE);
            return;
        }
        QTQuestionEntity entity = question.getQtQuestionEntity();
        if (entity == null) {
            entity = new QTQuestionEntity();
            question.setQTQuestionEntity(entity);
        }
        QTQuestionContent content = entity.getQuestionContent();
        if (content == null) {
            content = new QTQuestionContent();
            entity.setQuestionContent(content);
        }
        int scene = question.getSceneType();

        stemText.setText(format(content.getStemContent(), content.getStemContentType()));
        QTResultEntity stemData = entity.getStemData();
        boundStemReply = stemData == null ? null : stemData.getStuReply();
        stemCanvas.restoreToImage(boundStemReply);
        boundStemReplyDrawn = !stemCanvas.getStrokes().isEmpty();
        stemCanvas.setCanDraw(true);
        stemCanvas.openHandWrite();
        QTHWHelper.apply(stemCanvas, hwConfig);

        SparseArray<QTResultEntity> results = ensureResults(entity, content);
        boolean typed = isTypedQuestion(content.getQuestionSystemType());
        for (int i = 0; i < results.size(); i++) {
            QTResultEntity result = results.valueAt(i);
            if (result != null) {
                addSlot(result, typed || result.getInputType() == TYPED_INPUT, scene,
                        content.getQuestionSystemType(), i + 1);
            }
        }

        if (question.getShowAnswer()) {
            answerPanel.setText(buildAnswerText(content));
            answerPanel.setVisibility(VISIBLE);
        } else {
            answerPanel.setVisibility(GONE);
        }

        post(() -> {
            if (stemViewLoadFinishedListener != null) {
                stemViewLoadFinishedListener.onStemViewLoadFinished();
            }
        });
    }

    /** One result per answer slot, ordered by slot index; at least one slot. */
    private static SparseArray<QTResultEntity> ensureResults(QTQuestionEntity entity, QTQuestionContent content) {
        SparseArray<QTResultEntity> results = entity.getResultDataSparse();
        if (results == null) {
            results = new SparseArray<>();
            entity.setResultDataSparse(results);
        }
        List<QTQuestionAnswer> answers = content.getAnswerFileList();
        if (answers != null) {
            for (QTQuestionAnswer answer : answers) {
                if (answer != null && results.get(answer.getIndex()) == null) {
                    QTResultEntity result = new QTResultEntity();
                    result.setIndex(answer.getIndex());
                    result.setInputType(answer.getInputType());
                    results.put(answer.getIndex(), result);
                }
            }
        }
        if (results.size() == 0) {
            QTResultEntity result = new QTResultEntity();
            results.put(0, result);
        }
        return results;
    }

    private void addSlot(QTResultEntity result, boolean typed, int scene, int questionSystemType, int number) {
        AnswerSlot slot = new AnswerSlot();
        slot.result = result;
        slot.boundReply = result.getStuReply();
        boolean answering = scene == 1;

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        TextView label = new TextView(getContext());
        label.setText("第" + number + "空");
        label.setTextColor(Color.rgb(0x61, 0x61, 0x61));
        row.addView(label);

        if (typed) {
            EditText field = new EditText(getContext());
            field.setText(slot.boundReply == null ? "" : slot.boundReply);
            field.setHint("在此作答");
            field.setEnabled(answering);
            slot.textField = field;
            row.addView(field, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            HandWritingView canvas = new HandWritingView(getContext());
            canvas.setBackground(frame(Color.rgb(0xFA, 0xFA, 0xFA), Color.rgb(0xBD, 0xBD, 0xBD)));
            canvas.restoreToImage(slot.boundReply);
            slot.boundReplyDrawn = !canvas.getStrokes().isEmpty();
            canvas.setCanDraw(answering);
            canvas.openHandWrite();
            QTHWHelper.apply(canvas, hwConfig);
            slot.canvas = canvas;
            row.addView(canvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
        }

        if (scene == 2) {
            LinearLayout marks = new LinearLayout(getContext());
            marks.setOrientation(LinearLayout.HORIZONTAL);
            marks.setPadding(0, dp(6), 0, 0);
            addMarkButton(marks, slot, "对", RESULT_CORRECT, questionSystemType);
            addMarkButton(marks, slot, "半对", RESULT_PARTLY, questionSystemType);
            addMarkButton(marks, slot, "错", RESULT_WRONG, questionSystemType);
            row.addView(marks);
            refreshMarks(slot, questionSystemType);
        } else if (scene == 4) {
            int mark = markOf(result, questionSystemType);
            if (mark > 0) {
                TextView verdict = new TextView(getContext());
                verdict.setText("批改：" + markName(mark));
                verdict.setTextColor(markColor(mark));
                row.addView(verdict);
            }
        }
        answerContainer.addView(row);
        slots.add(slot);
    }

    private void addMarkButton(LinearLayout marks, AnswerSlot slot, String text, int value, int questionSystemType) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTag(value);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), dp(6), dp(14), dp(6));
        button.setOnClickListener(v -> {
            if (questionSystemType == 10) {
                slot.result.setSectionProofreadResult((byte) value);
            }
            slot.result.setProofreadResult((byte) value);
            slot.result.setProofreadResultChanged(true);
            refreshMarks(slot, questionSystemType);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(8);
        marks.addView(button, params);
        slot.markButtons.add(button);
    }

    private void refreshMarks(AnswerSlot slot, int questionSystemType) {
        int mark = markOf(slot.result, questionSystemType);
        for (TextView button : slot.markButtons) {
            int value = (Integer) button.getTag();
            boolean selected = value == mark;
            button.setSelected(selected);
            button.setTextColor(selected ? Color.WHITE : markColor(value));
            button.setBackground(frame(selected ? markColor(value) : Color.WHITE, markColor(value)));
        }
    }

    private static int markOf(QTResultEntity result, int questionSystemType) {
        return questionSystemType == 10 ? result.getSectionProofreadResult() : result.getProofreadResult();
    }

    private static String markName(int mark) {
        switch (mark) {
            case RESULT_CORRECT:
                return "对";
            case RESULT_PARTLY:
                return "半对";
            default:
                return "错";
        }
    }

    private static int markColor(int mark) {
        switch (mark) {
            case RESULT_CORRECT:
                return Color.rgb(0x2E, 0x7D, 0x32);
            case RESULT_PARTLY:
                return Color.rgb(0xEF, 0x6C, 0x00);
            default:
                return Color.rgb(0xC6, 0x28, 0x28);
        }
    }

    private CharSequence buildAnswerText(QTQuestionContent content) {
        StringBuilder html = new StringBuilder("<b>参考答案</b><br/>");
        List<QTQuestionAnswer> answers = content.getAnswerFileList();
        if (answers != null) {
            for (QTQuestionAnswer answer : answers) {
                if (answer != null && answer.getAnswerContent() != null) {
                    html.append(answer.getAnswerContentType() == 2
                            ? answer.getAnswerContent() : Html.escapeHtml(answer.getAnswerContent()));
                    html.append("<br/>");
                }
            }
        }
        String explain = content.getExplainContent();
        if (explain != null && !explain.isEmpty()) {
            html.append("<b>解析</b><br/>");
            html.append(content.getExplainContentType() == 2 ? explain : Html.escapeHtml(explain));
        }
        return fromHtml(html.toString());
    }

    /** Puts the work on screen back into the question's stemData and results. */
    private void syncToQuestion() {
        if (question == null || question.getQtQuestionEntity() == null) {
            return;
        }
        QTQuestionEntity entity = question.getQtQuestionEntity();
        String stemStrokes = stemCanvas.getStrokes();
        String stemReply = replyFrom(stemStrokes, boundStemReply, boundStemReplyDrawn);
        if (entity.getStemData() != null) {
            entity.getStemData().setStuReply(stemReply);
        } else if (stemReply != null) {
            QTResultEntity stemData = new QTResultEntity();
            stemData.setStuReply(stemReply);
            entity.setStemData(stemData);
        }
        for (AnswerSlot slot : slots) {
            if (slot.textField != null) {
                String text = slot.textField.getText().toString().trim();
                slot.result.setStuReply(text.isEmpty() ? null : text);
                grade(entity.getQuestionContent(), slot.result, text);
            } else if (slot.canvas != null) {
                slot.result.setStuReply(replyFrom(slot.canvas.getStrokes(), slot.boundReply, slot.boundReplyDrawn));
            }
        }
    }

    /**
     * Typed answers of the types answered without handwriting are marked here, as the question
     * library marks objective answers: right (1) when the reply equals the slot's reference answer,
     * ignoring case, spaces and markup, else wrong (2).
     */
    private static void grade(QTQuestionContent content, QTResultEntity result, String reply) {
        if (reply.isEmpty() || content == null || !isTypedQuestion(content.getQuestionSystemType())
                || content.getAnswerFileList() == null) {
            return;
        }
        for (QTQuestionAnswer answer : content.getAnswerFileList()) {
            if (answer != null && answer.getIndex() == result.getIndex() && answer.getAnswerContent() != null) {
                String expected = Html.fromHtml(answer.getAnswerContent()).toString();
                boolean right = expected.replaceAll("\\s", "").equalsIgnoreCase(reply.replaceAll("\\s", ""));
                result.setProofreadResult((byte) (right ? RESULT_CORRECT : RESULT_WRONG));
                return;
            }
        }
    }

    /**
     * Strokes on the canvas win. An empty canvas clears a reply that it had drawn, but keeps one it
     * could not draw (a file path or URL).
     */
    private static String replyFrom(String strokes, String boundReply, boolean boundReplyDrawn) {
        if (strokes != null && !strokes.isEmpty()) {
            return strokes;
        }
        return boundReplyDrawn ? null : boundReply;
    }

    private static boolean isTypedQuestion(int questionSystemType) {
        for (int type : NO_HANDWRITING_TYPES) {
            if (type == questionSystemType) {
                return true;
            }
        }
        return false;
    }

    private static CharSequence format(String text, int contentType) {
        if (text == null) {
            return "";
        }
        return contentType == 2 ? fromHtml(text) : text;
    }

    @SuppressWarnings("deprecation")
    private static CharSequence fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        }
        return Html.fromHtml(html);
    }

    private GradientDrawable frame(int fill, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(dp(1), border);
        drawable.setCornerRadius(dp(4));
        return drawable;
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
