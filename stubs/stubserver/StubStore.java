/*
 * Stand-in for the maker's topic-training server ("DA301011"): the content read from data.json and
 * the per-user learning state recorded in memory as requests arrive. Used by StubServer only.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StubStore {

    static final String OVERVIEW = "overview";
    static final String EXAMPLE = "example";
    static final String VARIANT = "variant";
    static final String REPORT = "report";

    /** An error answer: HTTP status plus the {"code","msg"} body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private static final class Answer {
        int attemptIndex;
        String answerContent;
        String noteContent;
        String systemResult;
        String selfCheckResult;
        int totalTimeSeconds;
    }

    private static final class Session {
        final int id;
        final String bookId;
        final String topicId;
        String curStep = "";
        boolean touched;
        boolean reportGenerated;
        int reportId;
        int overviewTimeSeconds;
        String overviewNote;
        /** Keyed by the id in the path; a composite question's answer sits under its parent id. */
        final Map<String, Answer> answers = new HashMap<>();
        final Map<String, Integer> learningSecondsByModule = new HashMap<>();
        final Set<String> solutionViewed = new HashSet<>();

        Session(int id, String bookId, String topicId) {
            this.id = id;
            this.bookId = bookId;
            this.topicId = topicId;
        }
    }

    private final JsonObject data;
    private final Map<Long, Map<Integer, Session>> sessionsByUser = new HashMap<>();
    private int nextSessionId = 1;
    private int nextReportId = 1;

    StubStore(String dataJson) {
        this.data = JsonParser.parseString(dataJson).getAsJsonObject();
    }

    // ---------------------------------------------------------------- resources

    synchronized JsonArray books(long user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("bookId", str(book, "bookId"));
            item.addProperty("bookName", str(book, "bookName"));
            out.add(item);
        }
        return out;
    }

    synchronized JsonObject knowledgeTree(long user, String bookId) {
        if (bookId == null || bookId.isEmpty()) throw new ApiError(400, "book_id is required");
        JsonObject book = book(bookId);
        JsonArray catalogs = new JsonArray();
        for (JsonElement e : book.getAsJsonArray("catalogs")) {
            JsonObject catalog = e.getAsJsonObject().deepCopy();
            Session session = findSession(user, bookId, str(catalog, "catalogId"));
            if (session != null) catalog.add("session", sessionJson(session));
            catalogs.add(catalog);
        }
        JsonObject out = new JsonObject();
        out.addProperty("bookId", bookId);
        out.addProperty("bookName", str(book, "bookName"));
        out.addProperty("count", catalogs.size());
        out.add("catalogs", catalogs);
        return out;
    }

    synchronized JsonArray topicsBatch(long user, String bookId, List<String> catalogIds) {
        book(bookId);
        if (catalogIds.isEmpty()) throw new ApiError(400, "catalog_ids is required");
        JsonArray out = new JsonArray();
        for (String catalogId : catalogIds) {
            JsonObject topic = topic(bookId, catalogId);
            Session session = findSession(user, bookId, catalogId);
            JsonObject item = new JsonObject();
            for (String key : new String[] {"bookId", "catalogId", "catalogName", "catalogDetail", "catalogIntroduction", "thinking"}) {
                item.addProperty(key, str(topic, key));
            }
            if (session != null) {
                item.addProperty("overview_note", session.overviewNote);
                item.add("session", sessionJson(session));
            }
            JsonArray ids = new JsonArray();
            JsonArray questions = new JsonArray();
            for (JsonElement q : topic.getAsJsonArray("questions")) {
                JsonObject question = q.getAsJsonObject().deepCopy();
                String questionId = str(question, "questionId");
                ids.add(questionId);
                Answer answer = session == null ? null : session.answers.get(questionId);
                if (answer != null) question.add("answer", answerJson(answer));
                questions.add(question);
            }
            item.add("questionIds", ids);
            item.add("questions", questions);
            out.add(item);
        }
        return out;
    }

    // ---------------------------------------------------------------- wrong-answer rooms

    /**
     * A room's topics for one task (data "roomTopics"), of one student (stuId null: every student)
     * and one subject (type 0: every subject); noTagTopicInfoRes holds those of them with no tagId.
     */
    synchronized JsonObject roomTopics(int roomId, int taskId, Integer stuId, int type) {
        JsonArray topics = new JsonArray();
        JsonArray noTag = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("roomTopics")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("roomId").getAsInt() != roomId || t.get("taskId").getAsInt() != taskId
                    || (stuId != null && t.get("stuId").getAsInt() != stuId)
                    || (type != 0 && t.get("type").getAsInt() != type)) continue;
            JsonObject item = new JsonObject();
            for (String key : new String[] {"topicId", "title", "unreadMessageRes"}) item.add(key, t.get(key));
            topics.add(item);
            if (!t.has("tagId")) noTag.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("topicInfoRes", topics);
        out.add("noTagTopicInfoRes", noTag);
        return out;
    }

    // ---------------------------------------------------------------- sessions

    /** Returns {"id","report_generated"} of the topic's session, creating it on first use. */
    synchronized JsonObject createOrRestoreSession(long user, String topicId, String bookId) {
        topic(bookId, topicId);
        Session session = findSession(user, bookId, topicId);
        if (session == null) {
            session = new Session(nextSessionId++, bookId, topicId);
            sessionsByUser.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(session.id, session);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", session.id);
        out.addProperty("report_generated", session.reportGenerated);
        return out;
    }

    synchronized JsonObject saveOverviewNote(long user, int sessionId, String note) {
        Session session = session(user, sessionId);
        session.overviewNote = note;
        touch(session, OVERVIEW);
        return sessionJson(session);
    }

    synchronized JsonObject addOverviewTime(long user, int sessionId, int delta) {
        if (delta < 0) throw new ApiError(400, "time_delta must not be negative");
        Session session = session(user, sessionId);
        session.overviewTimeSeconds += delta;
        touch(session, OVERVIEW);
        return sessionJson(session);
    }

    synchronized JsonObject submit(long user, int sessionId, String questionId, String answerContent,
                                   String noteContent, int answerDuration, String clientResult) {
        Session session = session(user, sessionId);
        String module = moduleOf(session, questionId);
        Answer answer = session.answers.computeIfAbsent(questionId, q -> new Answer());
        answer.attemptIndex++;
        answer.answerContent = answerContent;
        answer.noteContent = noteContent;
        answer.totalTimeSeconds = Math.max(0, answerDuration);
        // A submit without client_result is a draft save and keeps the earlier result.
        if (clientResult != null) answer.systemResult = clientResult;
        touch(session, module);
        return answerJson(answer);
    }

    synchronized JsonObject selfCheck(long user, int sessionId, String questionId, String result) {
        Session session = session(user, sessionId);
        String module = moduleOf(session, questionId);
        Answer answer = session.answers.computeIfAbsent(questionId, q -> new Answer());
        answer.selfCheckResult = result;
        touch(session, module);
        return answerJson(answer);
    }

    synchronized JsonObject solutionViewed(long user, int sessionId, String questionId) {
        Session session = session(user, sessionId);
        String module = moduleOf(session, questionId);
        session.solutionViewed.add(questionId);
        touch(session, module);
        return sessionJson(session);
    }

    synchronized JsonObject reset(long user, int sessionId, String questionId) {
        Session session = session(user, sessionId);
        String module = moduleOf(session, questionId);
        session.answers.remove(questionId);
        touch(session, module);
        return sessionJson(session);
    }

    synchronized JsonObject addLearningTime(long user, int sessionId, String questionId, int delta) {
        if (delta < 0) throw new ApiError(400, "time_delta must not be negative");
        Session session = session(user, sessionId);
        String module = moduleOf(session, questionId);
        session.learningSecondsByModule.merge(module, delta, Integer::sum);
        touch(session, module);
        return sessionJson(session);
    }

    // ---------------------------------------------------------------- report

    synchronized JsonObject generateReport(long user, int sessionId) {
        Session session = session(user, sessionId);
        JsonObject topic = topic(session.bookId, session.topicId);
        session.reportGenerated = true;
        session.touched = true;
        session.curStep = REPORT;
        if (session.reportId == 0) session.reportId = nextReportId++;

        List<String> examples = groupIds(topic, EXAMPLE);
        List<String> variants = groupIds(topic, VARIANT);
        int exampleDone = countAnswered(session, examples);
        int variantDone = countAnswered(session, variants);
        int variantCorrect = 0;
        int answeredSeconds = 0;
        int answeredCount = 0;
        List<String> all = new ArrayList<>(examples);
        all.addAll(variants);
        for (String id : all) {
            Answer a = session.answers.get(id);
            if (a == null || !isAnswered(a)) continue;
            if (a.totalTimeSeconds > 0) {
                answeredCount++;
                answeredSeconds += a.totalTimeSeconds;
            }
            if (variants.contains(id) && "correct".equalsIgnoreCase(a.systemResult)) variantCorrect++;
        }
        int overviewSeconds = session.overviewTimeSeconds;
        int exampleSeconds = moduleSeconds(session, EXAMPLE, examples);
        int variantSeconds = moduleSeconds(session, VARIANT, variants);
        int totalSeconds = overviewSeconds + exampleSeconds + variantSeconds;
        int avgSeconds = answeredCount == 0 ? 0 : answeredSeconds / answeredCount;

        JsonObject top = new JsonObject();
        top.addProperty("report_title", "专题学习报告");
        top.addProperty("topic_name", str(topic, "catalogName"));
        top.addProperty("avg_answer_time", formatSeconds(avgSeconds));
        top.addProperty("avg_answer_seconds", avgSeconds);
        top.addProperty("total_study_time", formatSeconds(totalSeconds));
        top.addProperty("total_study_seconds", totalSeconds);

        JsonArray cards = new JsonArray();
        boolean overviewDone = overviewViewed(session);
        cards.add(card(OVERVIEW, overviewDone ? "completed" : "not_started", overviewSeconds, null,
                overviewDone ? "已学习知识概要，做题前可以再回顾一遍要点。" : "还没有学习知识概要，建议先阅读概要再做题。"));
        int viewed = 0;
        for (String id : examples) if (session.solutionViewed.contains(id)) viewed++;
        cards.add(card(EXAMPLE, progress(exampleDone, examples.size()), exampleSeconds, exampleDone,
                "例题完成 " + exampleDone + "/" + examples.size() + " 题"
                        + (viewed > 0 ? "，查看解析 " + viewed + " 题。" : "。")));
        cards.add(card(VARIANT, progress(variantDone, variants.size()), variantSeconds, variantDone,
                "变式题完成 " + variantDone + "/" + variants.size() + " 题，答对 " + variantCorrect + " 题。"));

        String hint;
        if (variantDone < variants.size() || exampleDone < examples.size()) {
            hint = "还有题目没有完成，补做后掌握得会更扎实。";
        } else if (variantCorrect < variants.size()) {
            hint = "变式题还有错误，建议回顾例题的解题思路后再练一练。";
        } else {
            hint = "本专题掌握良好，可以进入下一专题继续学习。";
        }
        JsonObject bottom = new JsonObject();
        bottom.addProperty("text", hint);
        bottom.addProperty("button_label", "学习下一专题");

        JsonObject out = new JsonObject();
        out.addProperty("id", session.reportId);
        out.addProperty("session_id", session.id);
        out.addProperty("report_type", "topic_training");
        out.add("top_info", top);
        out.add("module_cards", cards);
        out.add("bottom_hint", bottom);
        out.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject card(String module, String status, int seconds, Integer completed, String tip) {
        JsonObject c = new JsonObject();
        c.addProperty("module", module);
        c.addProperty("status", status);
        c.addProperty("status_text", "completed".equals(status) ? "已完成" : "in_progress".equals(status) ? "进行中" : "未开始");
        c.addProperty("time_text", formatSeconds(seconds));
        c.addProperty("time_seconds", seconds);
        if (completed != null) c.addProperty("completed_count", completed);
        c.addProperty("tip", tip);
        return c;
    }

    private static String progress(int done, int total) {
        return done >= total ? "completed" : done > 0 ? "in_progress" : "not_started";
    }

    /** Learning time of a module: the timer's sum, or the answers' own durations if those are larger. */
    private static int moduleSeconds(Session session, String module, List<String> ids) {
        int answered = 0;
        for (String id : ids) {
            Answer a = session.answers.get(id);
            if (a != null) answered += a.totalTimeSeconds;
        }
        return Math.max(session.learningSecondsByModule.getOrDefault(module, 0), answered);
    }

    static String formatSeconds(int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) return h + "小时" + m + "分";
        if (m > 0) return s > 0 ? m + "分" + s + "秒" : m + "分";
        return s + "秒";
    }

    private static boolean isAnswered(Answer a) {
        return notBlank(a.systemResult) || notBlank(a.selfCheckResult);
    }

    private static int countAnswered(Session session, List<String> ids) {
        int n = 0;
        for (String id : ids) {
            Answer a = session.answers.get(id);
            if (a != null && isAnswered(a)) n++;
        }
        return n;
    }

    private static boolean overviewViewed(Session session) {
        return session.overviewTimeSeconds > 0 || notBlank(session.overviewNote);
    }

    private void touch(Session session, String step) {
        session.touched = true;
        session.curStep = step;
    }

    /** Session JSON as the client's Session bean reads it; status and steps follow what was recorded. */
    private JsonObject sessionJson(Session session) {
        JsonObject topic = topic(session.bookId, session.topicId);
        JsonArray done = new JsonArray();
        if (overviewViewed(session)) done.add(OVERVIEW);
        List<String> examples = groupIds(topic, EXAMPLE);
        List<String> variants = groupIds(topic, VARIANT);
        if (!examples.isEmpty() && countAnswered(session, examples) == examples.size()) done.add(EXAMPLE);
        if (!variants.isEmpty() && countAnswered(session, variants) == variants.size()) done.add(VARIANT);
        if (session.reportGenerated) done.add(REPORT);
        JsonObject out = new JsonObject();
        out.addProperty("id", session.id);
        out.addProperty("status", session.reportGenerated ? "completed" : session.touched ? "in_progress" : "not_started");
        out.addProperty("curStep", session.curStep);
        out.add("doneSteps", done);
        out.addProperty("overviewViewed", overviewViewed(session));
        out.addProperty("overviewTimeSeconds", session.overviewTimeSeconds);
        return out;
    }

    private static JsonObject answerJson(Answer a) {
        JsonObject out = new JsonObject();
        out.addProperty("attempt_index", a.attemptIndex);
        out.addProperty("answer_content", a.answerContent);
        out.addProperty("note_content", a.noteContent);
        out.addProperty("system_result", a.systemResult);
        out.addProperty("self_check_result", a.selfCheckResult);
        out.addProperty("total_time_seconds", a.totalTimeSeconds);
        return out;
    }

    /**
     * Ids of the top-level cards of one module, in data order: the first top-level card is the
     * example, every later one a variant (a composite card's children belong to their parent).
     */
    private static List<String> groupIds(JsonObject topic, String module) {
        List<String> out = new ArrayList<>();
        boolean first = true;
        for (JsonElement e : topic.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            if (!isTopLevel(q)) continue;
            if (first == EXAMPLE.equals(module)) out.add(str(q, "questionId"));
            first = false;
        }
        return out;
    }

    private static boolean isTopLevel(JsonObject q) {
        String parent = str(q, "parentQuestionId");
        return parent.isEmpty() || "0".equals(parent);
    }

    /** "example" or "variant" for a question of the session's topic; an unknown question is an error. */
    private String moduleOf(Session session, String questionId) {
        JsonObject topic = topic(session.bookId, session.topicId);
        for (JsonElement e : topic.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            if (!str(q, "questionId").equals(questionId)) continue;
            String groupId = isTopLevel(q) ? questionId : str(q, "parentQuestionId");
            return groupIds(topic, EXAMPLE).contains(groupId) ? EXAMPLE : VARIANT;
        }
        throw new ApiError(404, "unknown question: " + questionId);
    }

    private JsonObject book(String bookId) {
        for (JsonElement e : data.getAsJsonArray("books")) {
            if (str(e.getAsJsonObject(), "bookId").equals(bookId)) return e.getAsJsonObject();
        }
        throw new ApiError(404, "unknown book: " + bookId);
    }

    private JsonObject topic(String bookId, String catalogId) {
        book(bookId);
        for (JsonElement e : data.getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "bookId").equals(bookId) && str(t, "catalogId").equals(catalogId)) return t;
        }
        throw new ApiError(404, "unknown topic: " + catalogId);
    }

    private Session findSession(long user, String bookId, String topicId) {
        Map<Integer, Session> sessions = sessionsByUser.get(user);
        if (sessions == null) return null;
        for (Session s : sessions.values()) {
            if (s.bookId.equals(bookId) && s.topicId.equals(topicId)) return s;
        }
        return null;
    }

    private Session session(long user, int sessionId) {
        Map<Integer, Session> sessions = sessionsByUser.get(user);
        Session s = sessions == null ? null : sessions.get(sessionId);
        if (s == null) throw new ApiError(404, "unknown session: " + sessionId);
        return s;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
