/*
 * Stand-in for the maker's topic-training server (micro-service "DA301011"), for running the app and
 * the tests on loopback. It serves the content of stubs/stubserver/data.json (one book, its knowledge
 * tree, the topics with their questions) and keeps each user's sessions, answers and times in memory,
 * recorded as requests arrive. Answers: a 2xx body is the bean JSON itself; an error is a 4xx/5xx
 * with {"code":<int>,"msg":"..."}. The subscription endpoint is a billing stand-in: it always answers
 * unsubscribed. It also answers the shared modules' wrong-question calls (WrongBookRoutes, from
 * wrongbook.json) and the wrong-answer room's topics (data.json's roomTopics).
 *
 * Data file: the path in system property aitutor.stubserver.data if set, else stubs/stubserver/data.json
 * relative to the working directory, else the class-path resource /stubserver/data.json.
 * Start: java -cp <classes>:<gson.jar> stubserver.StubServer [port]   (default port 18080)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile boolean logRequests;

    private final HttpServer http;
    private final ExecutorService executor;
    private final StubStore store;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger nextFileId = new AtomicInteger(1);
    private final WrongBookRoutes wrongBook = new WrongBookRoutes();

    private StubServer(HttpServer http, ExecutorService executor, StubStore store) {
        this.http = http;
        this.executor = executor;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        try {
            StubStore store = new StubStore(readData());
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            StubServer server = new StubServer(http, executor, store);
            http.createContext("/", server::handle);
            http.setExecutor(executor);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        logRequests = true;
        StubServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stub server listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    private static String readData() throws IOException {
        String configured = System.getProperty("aitutor.stubserver.data");
        Path path = Paths.get(configured != null ? configured : "stubs/stubserver/data.json");
        if (configured != null || Files.isRegularFile(path)) {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        }
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) throw new IOException("data.json not found: " + path.toAbsolutePath());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex);
        } catch (StubStore.ApiError e) {
            status = e.status;
            sendError(ex, e.status, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
        if (logRequests) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        }
    }

    private int route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if ("POST".equals(method) && override != null) method = override.toUpperCase();
        String[] p = segments(ex.getRequestURI().getRawPath());

        if (p.length == 1 && p[0].equals("upload")) {
            require(method, "POST");
            return upload(ex);
        }
        if (p.length == 2 && p[0].equals("files")) {
            require(method, "GET");
            byte[] body = files.get(p[1]);
            if (body == null) throw new StubStore.ApiError(404, "unknown file: " + p[1]);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            send(ex, 200, body);
            return 200;
        }
        if (p.length == 5 && p[0].equals("api") && p[1].equals("v1") && p[2].equals("subscriptions")
                && p[4].equals("specify")) {
            require(method, "POST");
            return json(ex, specify(userId(p[3]), bodyElement(ex)));
        }
        if (p.length == 5 && p[0].equals("api") && p[1].equals("v1") && p[2].equals("rooms") && p[4].equals("topics")) {
            require(method, "GET");
            String stuId = query(ex, "stuId");
            return json(ex, store.roomTopics(roomParam("roomId", p[3]), roomParam("taskId", query(ex, "taskId")),
                    stuId == null ? null : roomParam("stuId", stuId), roomParam("type", query(ex, "type"))));
        }
        int wrongBookStatus = wrongBook.route(ex, method, p);
        if (wrongBookStatus != 0) return wrongBookStatus;
        if (p.length < 5 || !p[0].equals("api") || !p[1].equals("v1") || !p[2].equals("users")) {
            throw new StubStore.ApiError(404, "no such endpoint: " + ex.getRequestURI().getPath());
        }
        long user = userId(p[3]);
        String area = p[4];

        if (area.equals("resources") && p.length == 6) {
            switch (p[5]) {
                case "books":
                    require(method, "GET");
                    return json(ex, store.books(user));
                case "knowledge-tree":
                    require(method, "GET");
                    return json(ex, store.knowledgeTree(user, query(ex, "book_id")));
                default:
                    break;
            }
        }
        if (area.equals("resources") && p.length == 7 && p[5].equals("topics") && p[6].equals("batch")) {
            require(method, "POST");
            JsonObject body = body(ex);
            List<String> ids = new ArrayList<>();
            JsonElement list = body.get("catalog_ids");
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) ids.add(e.getAsString());
            }
            return json(ex, store.topicsBatch(user, text(body, "book_id", true), ids));
        }
        if (area.equals("reports") && p.length == 6 && p[5].equals("generate")) {
            require(method, "POST");
            return json(ex, store.generateReport(user, integer(body(ex), "session_id")));
        }
        if (area.equals("sessions")) {
            if (p.length == 5) {
                require(method, "POST");
                JsonObject body = body(ex);
                return json(ex, store.createOrRestoreSession(user, text(body, "topic_id", true), text(body, "book_id", true)));
            }
            int session = sessionId(p[5]);
            if (p.length == 7 && p[6].equals("overview-note")) {
                require(method, "PATCH");
                return json(ex, store.saveOverviewNote(user, session, text(body(ex), "note", true)));
            }
            if (p.length == 7 && p[6].equals("overview-time")) {
                require(method, "PATCH");
                return json(ex, store.addOverviewTime(user, session, integer(body(ex), "time_delta")));
            }
            if (p.length == 9 && p[6].equals("questions")) {
                require(method, "POST");
                String question = p[7];
                switch (p[8]) {
                    case "submit": {
                        JsonObject body = body(ex);
                        text(body, "question_type", true);
                        return json(ex, store.submit(user, session, question, text(body, "answer_content", true),
                                text(body, "note_content", false), optInteger(body, "answer_duration"),
                                text(body, "client_result", false)));
                    }
                    case "self-check":
                        return json(ex, store.selfCheck(user, session, question, text(body(ex), "result", true)));
                    case "solution-viewed":
                        return json(ex, store.solutionViewed(user, session, question));
                    case "reset":
                        return json(ex, store.reset(user, session, question));
                    case "timer": {
                        JsonObject body = body(ex);
                        text(body, "question_type", true);
                        return json(ex, store.addLearningTime(user, session, question, integer(body, "time_delta")));
                    }
                    default:
                        break;
                }
            }
        }
        throw new StubStore.ApiError(404, "no such endpoint: " + ex.getRequestURI().getPath());
    }

    /** Billing stand-in: one unsubscribed row per asked service, whatever the user or settings. */
    private static JsonArray specify(long user, JsonElement body) {
        JsonArray out = new JsonArray();
        if (body != null && body.isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject ask = e.getAsJsonObject();
                JsonElement ids = ask.get("serviceIds");
                if (ids == null || !ids.isJsonArray()) continue;
                for (JsonElement id : ids.getAsJsonArray()) {
                    JsonObject row = new JsonObject();
                    row.addProperty("old", false);
                    row.addProperty("period", 0L);
                    row.add("series", ask.get("series"));
                    row.addProperty("status", 0);
                    row.addProperty("subscriptionServiceId", id.getAsString());
                    out.add(row);
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- files

    private int upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = null;
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            for (String param : type.split(";")) {
                param = param.trim();
                if (param.toLowerCase().startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) throw new StubStore.ApiError(400, "multipart/form-data body expected");
        byte[] body = readAll(ex.getRequestBody());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String fileName = null;
        byte[] content = null;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int partStart = at + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int next = indexOf(body, delimiter, partStart);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            String name = dispositionParam(headers, "filename");
            int contentEnd = next - 2; // the CRLF before the next delimiter
            if (name != null || content == null) {
                fileName = name;
                content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
            }
            if (name != null) break;
            at = next;
        }
        if (content == null) throw new StubStore.ApiError(400, "no file part in upload");
        String base = fileName == null ? "upload.bin" : Paths.get(fileName.replace('\\', '/')).getFileName().toString();
        String stored = "f" + nextFileId.getAndIncrement() + "_" + base.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(stored, content);
        JsonObject out = new JsonObject();
        out.addProperty("url", baseUrl() + "/files/" + stored);
        return json(ex, out);
    }

    private static String dispositionParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String param : line.split(";")) {
                param = param.trim();
                if (param.startsWith(key + "=")) return param.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- request / response helpers

    private static String[] segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) out.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        return out.toArray(new String[0]);
    }

    private static void require(String method, String expected) {
        if (!expected.equals(method)) throw new StubStore.ApiError(405, "method " + method + " not allowed, use " + expected);
    }

    private static long userId(String s) {
        try {
            long id = Long.parseLong(s);
            if (id > 0) return id;
        } catch (NumberFormatException ignored) {
            // falls through to the error below
        }
        throw new StubStore.ApiError(400, "invalid user id: " + s);
    }

    private static int sessionId(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new StubStore.ApiError(400, "invalid session id: " + s);
        }
    }

    private static int roomParam(String key, String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new StubStore.ApiError(400, "invalid " + key + ": " + s);
        }
    }

    private static String query(HttpExchange ex, String key) {
        return query(ex).get(key);
    }

    /** The query's parameters; a key given twice keeps its first value. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The JSON body as an object; an empty body or "null" gives {}. */
    static JsonObject body(HttpExchange ex) throws IOException {
        JsonElement parsed = bodyElement(ex);
        if (!parsed.isJsonObject()) throw new StubStore.ApiError(400, "JSON object body expected");
        return parsed.getAsJsonObject();
    }

    private static JsonElement bodyElement(HttpExchange ex) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        try {
            JsonElement parsed = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            return parsed.isJsonNull() ? new JsonObject() : parsed;
        } catch (RuntimeException e) {
            throw new StubStore.ApiError(400, "malformed JSON body");
        }
    }

    private static String text(JsonObject body, String key, boolean required) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) {
            if (required) throw new StubStore.ApiError(400, key + " is required");
            return null;
        }
        if (!e.isJsonPrimitive()) throw new StubStore.ApiError(400, key + " must be a string");
        return e.getAsString();
    }

    private static int integer(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) throw new StubStore.ApiError(400, key + " is required");
        return optInteger(body, key);
    }

    private static int optInteger(JsonObject body, String key) {
        JsonElement e = body.get(key);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            throw new StubStore.ApiError(400, key + " must be an integer");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static int json(HttpExchange ex, JsonElement body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        return 200;
    }

    private static void sendError(HttpExchange ex, int status, String msg) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", status);
        body.addProperty("msg", msg);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
