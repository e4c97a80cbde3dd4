/*
 * Stand-in for the maker's wrong-question backend (service DA301011): the endpoints that the shared
 * module com.xh.common.networkapi calls (HomeApiImpl, CollectTypeApiImpl, DoQuestionApiImpl,
 * HistoryWrongQuestionApiImpl, ExportApiImpl, ClassPracticeApiImpl, DetailUpdateApiImpl and
 * CommonApiImpl), each with the method its impl sends. The content comes from wrongbook.json beside
 * data.json (the same directory or class-path folder). What a call creates, changes, collects,
 * cancels or deletes (categories, collected and offline questions, wrong reasons, modifications,
 * exports, catalog links) is kept per user in memory and shows in the later answers that list it.
 * Answers: the bean JSON itself, or plain text where the caller reads a String; an id the data does
 * not hold is a 404 and a missing field a 400, both {"code","msg"}. Used by StubServer only.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import stubserver.StubStore.ApiError;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WrongBookRoutes {

    private static final String FILE = "wrongbook.json";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One endpoint: its answer to a user's request; a String answer goes out as plain text. */
    private interface Handler {
        Object answer(User user, List<String> ids, Map<String, String> query, JsonObject body);
    }

    /** One user's state, first copied from the data file. */
    private final class User {
        final List<JsonObject> categories = copies("categories");
        final Map<String, JsonObject> collected = byQuestion("collected");
        final Map<String, JsonObject> offline = byQuestion("offlineQuestions");
        /** Submitted wrong reasons: {optionId, questionId (absent when the request named none)}. */
        final List<JsonObject> reasons = new ArrayList<>();
        /** The latest modification of each question, as the caller sent it. */
        final Map<String, JsonObject> modifications = new LinkedHashMap<>();
        final List<JsonObject> exports = new ArrayList<>();
        /** The question ids linked to each textbook catalog. */
        final Map<String, Set<String>> links = new LinkedHashMap<>();

        User() {
            for (JsonObject c : copies("catalogs")) {
                links.put(str(c, "catalogId"), new LinkedHashSet<>(list(c, "questionIds")));
            }
        }
    }

    private final JsonObject data;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private long lastTime;
    private long nextCollectId = 1;
    private int nextCategoryId;
    private int nextExportId = 1;

    WrongBookRoutes() {
        try {
            data = JsonParser.parseString(readData()).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonObject row : copies("collected")) nextCollectId = Math.max(nextCollectId, row.get("collectId").getAsLong() + 1);
        nextCategoryId = data.getAsJsonArray("categories").size() + 1;

        // HomeApiImpl
        on("GET api/v1/collect/student/*/all/questions", (u, ids, q, b) -> changedSince(u.collected.values(), q));
        on("GET api/v1/statistics/user/*/student/*/statistic", (u, ids, q, b) -> statistic(u));
        on("GET api/v1/category/student/*/subject/*/collect/category/list",
                (u, ids, q, b) -> categories(u, number(ids.get(1), "subjectId"), q.get("sortType")));
        on("GET api/v1/question/users/*/tags", (u, ids, q, b) -> bySubject("knowledge", subjectId(q.get("subjectId"))));
        on("POST api/v1/category/student/*/collect/category/create", (u, ids, q, b) -> createCategory(u, b));
        on("POST api/v1/category/student/*/collect/category/name/update", (u, ids, q, b) -> renameCategory(u, b));
        on("DELETE api/v1/category/student/*/collect/category/delete", (u, ids, q, b) -> deleteCategory(u, q.get("primaryId")));
        on("POST api/v1/collect/student/*/question", (u, ids, q, b) -> collect(u, b));
        on("GET api/v1/collect/student/*/subject/check", (u, ids, q, b) -> subjectCheck(u, subjectId(q.get("subjectId"))));
        on("GET api/v1/student/*/semester/between/time", (u, ids, q, b) -> semesterMiddle(number(q.get("grade"), "grade")));
        on("GET api/v1/collect/students/*/offline/question/list",
                (u, ids, q, b) -> object("offLineInfoDto", changedSince(u.offline.values(), q)));
        on("POST api/v2/collect/students/*/offline/question", (u, ids, q, b) -> collectOffline(u, b));
        on("GET api/v1/student/*/sincerityDegree", (u, ids, q, b) -> data.get("sincerityDegree").getAsString());
        // CollectTypeApiImpl
        on("POST api/v1/collect/students/*/question/category/update", (u, ids, q, b) -> moveToCategories(u, b));
        on("POST api/v2/collect/students/*/question/category/update", (u, ids, q, b) -> moveToCategories(u, b));
        on("POST api/v2/collect/students/*/question/category/update/blend", (u, ids, q, b) -> moveToCategories(u, b));
        on("POST api/v2/collect/students/*/question/cancel", (u, ids, q, b) -> cancel(u, b));
        on("POST api/v2/collect/students/*/question/cancel/blend", (u, ids, q, b) -> cancel(u, b));
        // DoQuestionApiImpl
        on("POST api/v1/game/students/*/redo/submit", (u, ids, q, b) -> {
            question(text(b, "questionId", true));
            return new JsonPrimitive(true);
        });
        // HistoryWrongQuestionApiImpl
        on("GET api/v1/wrong/question/user/*/infos", (u, ids, q, b) -> wrongQuestions(u, q));
        on("GET api/v1/wrong/question/user/*/homework/list", (u, ids, q, b) -> homeworks(q));
        // ExportApiImpl
        on("POST api/v1/export/users/*", (u, ids, q, b) -> export(u, b));
        on("POST api/v1/mail/users/*", (u, ids, q, b) -> mail(u, b));
        on("GET api/v1/export/users/*/list", (u, ids, q, b) -> page(reversed(u.exports), q, "page"));
        // ClassPracticeApiImpl
        on("GET api/v1/train/users/*/work/config", (u, ids, q, b) -> workConfig());
        on("GET api/v1/train/users/*/work/catalog/list", (u, ids, q, b) -> workCatalogs(u, textBook(q, "textBookId")));
        on("GET api/v1/book/catalog/studentId/*", (u, ids, q, b) -> catalogs(u, textBook(q, "textBookVersion"), true));
        on("POST api/v1/book/catalog/studentId/*", (u, ids, q, b) -> link(u, b, false));
        on("POST api/v1/book/catalog/studentId/*/blend", (u, ids, q, b) -> link(u, b, false));
        on("PATCH api/v1/book/catalog/studentId/*", (u, ids, q, b) -> link(u, b, true));
        on("PATCH api/v1/book/catalog/studentId/*/blend", (u, ids, q, b) -> link(u, b, true));
        // DetailUpdateApiImpl
        on("POST api/v1/question/users/*/wrong/label", (u, ids, q, b) -> wrongReasons(u, q.get("questionId")));
        on("POST api/v1/collect/student/*/question/update", (u, ids, q, b) -> modify(u, b));
        // CommonApiImpl
        on("GET api/v1/config/student/*/config/info", (u, ids, q, b) -> data.get("config").deepCopy());
        on("GET api/v1/config/*/dictionaries", (u, ids, q, b) -> data.get("dictionaries").deepCopy());
        on("GET api/v1/lecture/user/*/info", (u, ids, q, b) -> lectures(q));
        on("POST api/v1/lecture/users/*/exist", (u, ids, q, b) -> withLecture(list(b, "practiceIds")));
        on("POST api/v1/question/user/*/content", (u, ids, q, b) -> questions(questionIds(b)));
        on("GET api/v1/config/student/*/info", (u, ids, q, b) -> userInfo(ids.get(0), q.get("studentName")));
        on("POST api/v1/question/user/*/report/error", (u, ids, q, b) -> {
            questionIds(b);
            return new JsonPrimitive(true);
        });
        on("GET api/v1/collect/student/*/questions/check", (u, ids, q, b) -> controlData(u, subjectId(q.get("subjectId"))));
        on("POST api/v1/collect/student/*/questions/offline/online", (u, ids, q, b) -> allQuestions(u, b));
        on("POST api/v1/question/users/*/option/*/reason", (u, ids, q, b) -> submitReason(u, number(ids.get(1), "optionId"), b));
        on("POST api/v1/question/users/*/recommend", (u, ids, q, b) -> recommend(q.get("questionId"), "1".equals(q.get("right"))));
    }

    private void on(String route, Handler handler) {
        routes.put(route, handler);
    }

    /** Answers a request to one of these endpoints and returns its status; 0 when the path is none of them. */
    int route(HttpExchange ex, String method, String[] p) throws IOException {
        boolean known = false;
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] key = route.getKey().split(" ");
            List<String> ids = match(key[1].split("/"), p);
            if (ids == null) continue;
            known = true;
            if (!key[0].equals(method)) continue;
            JsonObject body = "GET".equals(method) || "DELETE".equals(method) ? new JsonObject() : StubServer.body(ex);
            Object answer;
            synchronized (this) {
                answer = route.getValue().answer(users.computeIfAbsent(ids.get(0), id -> new User()), ids, StubServer.query(ex), body);
            }
            return send(ex, answer);
        }
        if (known) throw new ApiError(405, "method " + method + " not allowed");
        return 0;
    }

    // ---------------------------------------------------------------- collected questions and categories

    /** The rows changed after the query's updateTime (all of them without one). */
    private static JsonArray changedSince(Collection<JsonObject> rows, Map<String, String> q) {
        long since = optQuery(q, "updateTime", 0L);
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) {
            if (row.get("updateTime").getAsLong() > since) out.add(row.deepCopy());
        }
        return out;
    }

    private JsonObject statistic(User u) {
        JsonObject out = new JsonObject();
        out.addProperty("collectCount", u.collected.size());
        out.addProperty("categoryCount", u.categories.size());
        out.addProperty("offlineCount", u.offline.size());
        out.addProperty("wrongCount", data.getAsJsonArray("wrongQuestions").size());
        out.addProperty("exportCount", u.exports.size());
        return out;
    }

    /** The subject's categories and those made without a subject, oldest first; sortType 1 puts the newest first. */
    private JsonArray categories(User u, long subjectId, String sortType) {
        subject(subjectId);
        JsonArray out = new JsonArray();
        for (JsonObject c : "1".equals(sortType) ? reversed(u.categories) : u.categories) {
            long s = c.get("subjectId").getAsLong();
            if (s == subjectId || s == 0) out.add(withCount(u, c));
        }
        return out;
    }

    private JsonObject createCategory(User u, JsonObject b) {
        long subjectId = optNumber(b, "subjectId", 0L);
        if (subjectId != 0) subject(subjectId);
        String name = text(b, "categoryName", false);
        JsonObject c = new JsonObject();
        c.addProperty("primaryId", "cat" + nextCategoryId++);
        c.addProperty("subjectId", subjectId);
        c.addProperty("categoryName", name == null ? "未命名分类" : name);
        c.addProperty("createTime", now());
        u.categories.add(c);
        return withCount(u, c);
    }

    private JsonObject renameCategory(User u, JsonObject b) {
        JsonObject c = category(u, text(b, "primaryId", true));
        String name = text(b, "categoryName", false);
        if (name != null) c.addProperty("categoryName", name);
        return withCount(u, c);
    }

    /** Deletes the category and the questions collected into it; answers its id. */
    private String deleteCategory(User u, String primaryId) {
        u.categories.remove(category(u, primaryId));
        u.collected.values().removeIf(row -> list(row, "categoryIdList").contains(primaryId));
        return primaryId;
    }

    /** Collects a question into categories (again: moves it), or cancels it when collect is 2; answers the collect id. */
    private JsonElement collect(User u, JsonObject b) {
        String questionId = text(b, "questionId", true);
        JsonObject question = question(questionId);
        if (optNumber(b, "collect", 1L) == 2) {
            collected(u, questionId);
            return u.collected.remove(questionId).get("collectId");
        }
        JsonArray categoryIds = categoryIds(u, b);
        JsonObject row = u.collected.get(questionId);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("collectId", nextCollectId++);
            row.add("subjectId", question.get("subjectId"));
            row.addProperty("questionId", questionId);
            u.collected.put(questionId, row);
        }
        row.add("categoryIdList", categoryIds);
        row.addProperty("updateTime", now());
        return row.get("collectId");
    }

    private String moveToCategories(User u, JsonObject b) {
        List<String> ids = questionIds(b);
        JsonArray categoryIds = categoryIds(u, b);
        for (String id : ids) collected(u, id);
        for (String id : ids) {
            u.collected.get(id).add("categoryIdList", categoryIds.deepCopy());
            u.collected.get(id).addProperty("updateTime", now());
        }
        return String.valueOf(ids.size());
    }

    private String cancel(User u, JsonObject b) {
        List<String> ids = questionIds(b);
        for (String id : ids) collected(u, id);
        u.collected.keySet().removeAll(ids);
        return String.valueOf(ids.size());
    }

    private JsonObject subjectCheck(User u, long subjectId) {
        JsonObject out = subject(subjectId).deepCopy();
        int collected = idsOf(u.collected.values(), subjectId).size();
        out.addProperty("collectCount", collected);
        out.addProperty("offlineCount", idsOf(u.offline.values(), subjectId).size());
        out.addProperty("hasCollect", collected > 0);
        return out;
    }

    private String collectOffline(User u, JsonObject b) {
        List<String> ids = questionIds(b);
        for (String id : ids) {
            JsonObject row = new JsonObject();
            row.addProperty("questionId", id);
            row.add("subjectId", question(id).get("subjectId"));
            row.addProperty("updateTime", now());
            u.offline.put(id, row);
        }
        return String.valueOf(ids.size());
    }

    private JsonObject controlData(User u, long subjectId) {
        JsonObject out = new JsonObject();
        out.addProperty("subjectId", subjectId);
        out.add("collectQuestionIds", GSON.toJsonTree(idsOf(u.collected.values(), subjectId)));
        out.add("offlineQuestionIds", GSON.toJsonTree(idsOf(u.offline.values(), subjectId)));
        return out;
    }

    /** The collected and offline questions with their content, of the body's subject or of all. */
    private JsonObject allQuestions(User u, JsonObject b) {
        long subjectId = optNumber(b, "subjectId", 0L);
        if (subjectId != 0) subject(subjectId);
        JsonObject out = new JsonObject();
        out.add("collectQuestions", questions(idsOf(u.collected.values(), subjectId)));
        out.add("offlineQuestions", questions(idsOf(u.offline.values(), subjectId)));
        return out;
    }

    private String semesterMiddle(long grade) {
        for (JsonObject s : copies("semesters")) {
            if (s.get("grade").getAsLong() != grade) continue;
            LocalDate start = LocalDate.parse(str(s, "startTime"));
            LocalDate end = LocalDate.parse(str(s, "endTime"));
            return start.plusDays(ChronoUnit.DAYS.between(start, end) / 2).toString();
        }
        throw new ApiError(404, "unknown grade: " + grade);
    }

    // ---------------------------------------------------------------- wrong questions, reasons, modifications

    private JsonObject wrongQuestions(User u, Map<String, String> q) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject w : copies("wrongQuestions")) {
            if (q.containsKey("subjectId") && w.get("subjectId").getAsLong() != subjectId(q.get("subjectId"))) continue;
            String questionId = str(w, "questionId");
            w.add("content", question(questionId).get("content"));
            if (u.modifications.containsKey(questionId)) w.add("modification", u.modifications.get(questionId).deepCopy());
            JsonArray reasonIds = new JsonArray();
            for (JsonObject r : u.reasons) {
                if (questionId.equals(str(r, "questionId"))) reasonIds.add(r.get("optionId"));
            }
            w.add("reasonIds", reasonIds);
            rows.add(w);
        }
        return page(rows, q, "pageNo");
    }

    private JsonArray homeworks(Map<String, String> q) {
        JsonArray found = bySubject("homeworks", subjectId(q.get("subjectId")));
        long start = optQuery(q, "startTime", 0L);
        long end = optQuery(q, "endTime", Long.MAX_VALUE);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : found) {
            long time = e.getAsJsonObject().get("publishTime").getAsLong();
            if (time >= start && time <= end) rows.add(e.getAsJsonObject());
        }
        return page(rows, q, "pageNo").getAsJsonArray("list");
    }

    /** The reason labels, each with how often the user chose it and whether for this question. */
    private JsonArray wrongReasons(User u, String questionId) {
        question(questionId);
        JsonArray out = new JsonArray();
        for (JsonObject label : copies("wrongReasons")) {
            int chosen = 0;
            boolean selected = false;
            for (JsonObject r : u.reasons) {
                if (r.get("optionId").getAsLong() != label.get("optionId").getAsLong()) continue;
                chosen++;
                selected |= questionId.equals(str(r, "questionId"));
            }
            label.addProperty("chosenCount", chosen);
            label.addProperty("selected", selected);
            out.add(label);
        }
        return out;
    }

    private JsonPrimitive submitReason(User u, long optionId, JsonObject b) {
        boolean known = false;
        for (JsonObject label : copies("wrongReasons")) known |= label.get("optionId").getAsLong() == optionId;
        if (!known) throw new ApiError(404, "unknown reason option: " + optionId);
        JsonObject r = new JsonObject();
        r.addProperty("optionId", optionId);
        String questionId = text(b, "questionId", false);
        if (questionId != null) r.add("questionId", question(questionId).get("questionId"));
        u.reasons.add(r);
        return new JsonPrimitive(true);
    }

    /** Keeps each item of the body's list as its question's latest modification. */
    private String modify(User u, JsonObject b) {
        List<JsonObject> items = new ArrayList<>();
        JsonElement list = b.get("list");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) throw new ApiError(400, "list is required");
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject()) throw new ApiError(400, "list items must be objects");
            question(text(e.getAsJsonObject(), "questionId", true));
            items.add(e.getAsJsonObject().deepCopy());
        }
        for (JsonObject item : items) {
            item.addProperty("updateTime", now());
            u.modifications.put(str(item, "questionId"), item);
        }
        return String.valueOf(items.size());
    }

    /** Another question of the same subject, same knowledge point first: harder after a right answer, no harder after a wrong one. */
    private JsonObject recommend(String questionId, boolean right) {
        JsonObject asked = question(questionId);
        JsonObject best = null;
        int bestScore = 0;
        for (JsonObject c : copies("questions")) {
            if (str(c, "questionId").equals(questionId) || !c.get("subjectId").equals(asked.get("subjectId"))) continue;
            boolean harder = c.get("difficulty").getAsInt() > asked.get("difficulty").getAsInt();
            int score = 1 + (str(c, "tagId").equals(str(asked, "tagId")) ? 2 : 0) + (harder == right ? 4 : 0);
            if (score > bestScore) {
                best = c;
                bestScore = score;
            }
        }
        if (best == null) throw new ApiError(404, "no question to recommend after " + questionId);
        return best;
    }

    // ---------------------------------------------------------------- exports

    private JsonObject export(User u, JsonObject b) {
        long subjectId = optNumber(b, "subjectId", 0L);
        if (subjectId != 0) subject(subjectId);
        int id = nextExportId++;
        JsonObject e = new JsonObject();
        e.addProperty("exportId", id);
        e.addProperty("subjectId", subjectId);
        e.addProperty("fileName", "错题本导出-" + id + ".pdf");
        e.addProperty("questionCount", idsOf(u.collected.values(), subjectId).size());
        e.addProperty("mailCount", 0);
        e.addProperty("createTime", now());
        u.exports.add(e);
        return e.deepCopy();
    }

    /** Mails the body's export, else the latest one. */
    private JsonPrimitive mail(User u, JsonObject b) {
        String exportId = text(b, "exportId", false);
        JsonObject export = null;
        for (JsonObject e : u.exports) {
            if (exportId == null || str(e, "exportId").equals(exportId)) export = e;
        }
        if (export == null) throw new ApiError(404, exportId == null ? "no export to mail" : "unknown export: " + exportId);
        export.addProperty("mailCount", export.get("mailCount").getAsInt() + 1);
        return new JsonPrimitive(true);
    }

    // ---------------------------------------------------------------- textbook catalogs

    private JsonObject workConfig() {
        JsonObject out = new JsonObject();
        out.add("subjects", data.get("subjects").deepCopy());
        out.add("textBooks", data.get("textBooks").deepCopy());
        return out;
    }

    private JsonObject workCatalogs(User u, JsonObject textBook) {
        JsonObject out = textBook.deepCopy();
        out.add("catalogs", catalogs(u, textBook, false));
        return out;
    }

    /** The textbook of the query's subjectId and grade whose key field has the query's value. */
    private JsonObject textBook(Map<String, String> q, String key) {
        long subjectId = number(q.get("subjectId"), "subjectId");
        long grade = number(q.get("grade"), "grade");
        long value = number(q.get(key), key);
        for (JsonObject t : copies("textBooks")) {
            if (t.get("subjectId").getAsLong() == subjectId && t.get("grade").getAsLong() == grade
                    && t.get(key).getAsLong() == value) return t;
        }
        throw new ApiError(404, "no textbook of subject " + subjectId + ", grade " + grade + " with " + key + " " + value);
    }

    private JsonArray catalogs(User u, JsonObject textBook, boolean withQuestionIds) {
        JsonArray out = new JsonArray();
        for (JsonObject c : copies("catalogs")) {
            if (c.get("textBookId").getAsLong() != textBook.get("textBookId").getAsLong()) continue;
            Set<String> linked = u.links.get(str(c, "catalogId"));
            c.remove("questionIds");
            c.addProperty("questionCount", linked.size());
            if (withQuestionIds) c.add("questionIds", GSON.toJsonTree(linked));
            out.add(c);
        }
        return out;
    }

    /** Links the body's questions to its catalog, or unlinks them; answers how many changed. */
    private String link(User u, JsonObject b, boolean add) {
        String catalogId = text(b, "catalogId", true);
        Set<String> linked = u.links.get(catalogId);
        if (linked == null) throw new ApiError(404, "unknown catalog: " + catalogId);
        int changed = 0;
        for (String id : questionIds(b)) {
            if (add ? linked.add(id) : linked.remove(id)) changed++;
        }
        return String.valueOf(changed);
    }

    // ---------------------------------------------------------------- config, lectures, questions

    private JsonObject userInfo(String userId, String studentName) {
        JsonObject out = data.getAsJsonObject("userInfo").deepCopy();
        out.addProperty("userId", userId);
        if (studentName != null && !studentName.isEmpty()) out.addProperty("studentName", studentName);
        return out;
    }

    private JsonArray lectures(Map<String, String> q) {
        JsonArray out = new JsonArray();
        for (JsonObject l : copies("lectures")) {
            if (q.containsKey("questionId") && !str(l, "questionId").equals(q.get("questionId"))) continue;
            if (q.containsKey("subjectId") && l.get("subjectId").getAsLong() != subjectId(q.get("subjectId"))) continue;
            out.add(l);
        }
        return out;
    }

    /** Those of the given question ids that have a micro-lecture. */
    private JsonArray withLecture(List<String> questionIds) {
        JsonArray out = new JsonArray();
        for (String id : questionIds) {
            question(id);
            for (JsonObject l : copies("lectures")) {
                if (str(l, "questionId").equals(id)) {
                    out.add(id);
                    break;
                }
            }
        }
        return out;
    }

    private JsonArray questions(List<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) out.add(question(id).deepCopy());
        return out;
    }

    // ---------------------------------------------------------------- data look-ups

    private JsonObject question(String questionId) {
        if (questionId == null) throw new ApiError(400, "questionId is required");
        for (JsonObject q : copies("questions")) {
            if (str(q, "questionId").equals(questionId)) return q;
        }
        throw new ApiError(404, "unknown question: " + questionId);
    }

    private JsonObject subject(long subjectId) {
        for (JsonObject s : copies("subjects")) {
            if (s.get("subjectId").getAsLong() == subjectId) return s;
        }
        throw new ApiError(404, "unknown subject: " + subjectId);
    }

    private long subjectId(String text) {
        long subjectId = number(text, "subjectId");
        subject(subjectId);
        return subjectId;
    }

    private JsonArray bySubject(String key, long subjectId) {
        JsonArray out = new JsonArray();
        for (JsonObject o : copies(key)) {
            if (o.get("subjectId").getAsLong() == subjectId) out.add(o);
        }
        return out;
    }

    private JsonObject category(User u, String primaryId) {
        if (primaryId == null) throw new ApiError(400, "primaryId is required");
        for (JsonObject c : u.categories) {
            if (str(c, "primaryId").equals(primaryId)) return c;
        }
        throw new ApiError(404, "unknown category: " + primaryId);
    }

    private JsonObject withCount(User u, JsonObject category) {
        JsonObject out = category.deepCopy();
        int count = 0;
        for (JsonObject row : u.collected.values()) {
            if (list(row, "categoryIdList").contains(str(category, "primaryId"))) count++;
        }
        out.addProperty("questionCount", count);
        return out;
    }

    /** The body's categoryIdList; each must be a category of the user. */
    private JsonArray categoryIds(User u, JsonObject b) {
        JsonArray out = new JsonArray();
        for (String id : list(b, "categoryIdList")) out.add(category(u, id).get("primaryId"));
        return out;
    }

    private static JsonObject collected(User u, String questionId) {
        JsonObject row = u.collected.get(questionId);
        if (row == null) throw new ApiError(404, "question not collected: " + questionId);
        return row;
    }

    /** The body's questionIds and questionId; each must be a question of the data. */
    private List<String> questionIds(JsonObject b) {
        List<String> ids = list(b, "questionIds");
        String one = text(b, "questionId", false);
        if (one != null) ids.add(one);
        for (String id : ids) question(id);
        return ids;
    }

    /** Question ids of the rows of one subject, or of all when subjectId is 0. */
    private static List<String> idsOf(Collection<JsonObject> rows, long subjectId) {
        List<String> out = new ArrayList<>();
        for (JsonObject row : rows) {
            if (subjectId == 0 || row.get("subjectId").getAsLong() == subjectId) out.add(str(row, "questionId"));
        }
        return out;
    }

    private List<JsonObject> copies(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(key)) out.add(e.getAsJsonObject().deepCopy());
        return out;
    }

    private Map<String, JsonObject> byQuestion(String key) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (JsonObject row : copies(key)) out.put(str(row, "questionId"), row);
        return out;
    }

    /** A strictly increasing time in millis, so that rows changed one after another sync in order. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    // ---------------------------------------------------------------- request / response helpers

    private static List<JsonObject> reversed(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>(rows);
        Collections.reverse(out);
        return out;
    }

    /** {total, <pageKey>, pageSize, list}: one page of the rows (default page 1 of 20). */
    private static JsonObject page(List<JsonObject> rows, Map<String, String> q, String pageKey) {
        long page = optQuery(q, pageKey, 1L);
        long size = optQuery(q, "pageSize", 20L);
        if (page < 1 || size < 1) throw new ApiError(400, pageKey + " and pageSize must be positive");
        JsonArray list = new JsonArray();
        for (long i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) list.add(rows.get((int) i).deepCopy());
        JsonObject out = new JsonObject();
        out.addProperty("total", rows.size());
        out.addProperty(pageKey, page);
        out.addProperty("pageSize", size);
        out.add("list", list);
        return out;
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject out = new JsonObject();
        out.add(key, value);
        return out;
    }

    private static List<String> match(String[] template, String[] p) {
        if (template.length != p.length) return null;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (template[i].equals("*")) {
                ids.add(p[i]);
            } else if (!template[i].equals(p[i])) {
                return null;
            }
        }
        return ids;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The strings of an array field; empty when it is absent. */
    private static List<String> list(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) out.add(item.getAsString());
        }
        return out;
    }

    private static String text(JsonObject b, String key, boolean required) {
        JsonElement e = b.get(key);
        if (e != null && e.isJsonPrimitive()) return e.getAsString();
        if (required) throw new ApiError(400, key + " is required");
        return null;
    }

    private static long optNumber(JsonObject b, String key, long fallback) {
        String t = text(b, key, false);
        return t == null ? fallback : number(t, key);
    }

    private static long optQuery(Map<String, String> q, String key, long fallback) {
        return q.containsKey(key) ? number(q.get(key), key) : fallback;
    }

    private static long number(String text, String key) {
        if (text == null) throw new ApiError(400, key + " is required");
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, key + " must be a number");
        }
    }

    private static int send(HttpExchange ex, Object answer) throws IOException {
        boolean text = answer instanceof String;
        byte[] bytes = (text ? (String) answer : GSON.toJson((JsonElement) answer)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (text ? "text/plain" : "application/json") + "; charset=utf-8");
        StubServer.send(ex, 200, bytes);
        return 200;
    }

    /** wrongbook.json beside the data file StubServer reads (see its header). */
    private static String readData() throws IOException {
        String configured = System.getProperty("aitutor.stubserver.data");
        Path path = configured != null ? Paths.get(configured).resolveSibling(FILE) : Paths.get("stubs/stubserver", FILE);
        if (Files.isRegularFile(path)) return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        try (InputStream in = WrongBookRoutes.class.getResourceAsStream("/stubserver/" + FILE)) {
            if (in == null) throw new IOException(FILE + " not found: " + path.toAbsolutePath());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
