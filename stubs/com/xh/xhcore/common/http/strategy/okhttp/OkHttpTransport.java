package com.xh.xhcore.common.http.strategy.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xh.xhcore.common.http.XHMicroServer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shared parts of the stand-in for the maker's xhcore OkHttp transport (request, upload and
 * download proxies): one OkHttpClient, Gson, URL resolution, the error envelope and main-thread
 * delivery.
 *
 * <p>Envelope: a 2xx answer carries the result JSON itself as body. Any other status is a failure
 * whose body is JSON {"code":&lt;int&gt;,"msg":"..."}; code falls back to the HTTP status and msg to
 * the body text or the status line when the body is not that JSON.
 */
public final class OkHttpTransport {
    public static final OkHttpClient CLIENT = new OkHttpClient();
    public static final Gson GSON = new Gson();
    /** Runs the synchronous work of uploads and downloads off the calling thread. */
    public static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "xhcore-transfer");
        t.setDaemon(true);
        return t;
    });

    private static volatile Handler mainHandler;

    private OkHttpTransport() {
    }

    /**
     * An absolute http(s) url is used as given; any other url is a path on the server that the
     * server type maps to.
     */
    public static HttpUrl resolve(String serverType, String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return HttpUrl.parse(url);
        }
        String base = XHMicroServer.getInstance().getServerUrl(serverType).getUrl();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return HttpUrl.parse(base + (url.startsWith("/") ? url : "/" + url));
    }

    /** Runs the task on the main thread (at once when already there), or on the current thread. */
    public static void deliver(boolean toMainThread, Runnable task) {
        if (!toMainThread || Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        Handler handler = mainHandler;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            mainHandler = handler;
        }
        handler.post(task);
    }

    /** Body text of a response, "" when there is none. */
    public static String bodyText(Response response) throws IOException {
        ResponseBody body = response.body();
        return body == null ? "" : body.string();
    }

    /** A failed answer read as code, message and error JSON ({"code","msg"}). */
    public static final class Failure {
        public final int code;
        public final String msg;
        public final String json;

        Failure(int code, String msg, String json) {
            this.code = code;
            this.msg = msg;
            this.json = json;
        }
    }

    /** Reads a non-2xx answer of the server. */
    public static Failure httpFailure(int status, String statusMessage, String body) {
        int code = status;
        String msg = null;
        JsonObject object = null;
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                object = element.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // not JSON: the text itself becomes the message
        }
        if (object != null) {
            JsonElement c = object.get("code");
            if (c != null && c.isJsonPrimitive() && c.getAsJsonPrimitive().isNumber()) {
                code = c.getAsInt();
            }
            JsonElement m = object.get("msg");
            if (m != null && m.isJsonPrimitive()) {
                msg = m.getAsString();
            }
        }
        if (msg == null) {
            msg = body != null && !body.trim().isEmpty()
                    ? body.trim()
                    : ("HTTP " + status + (statusMessage == null || statusMessage.isEmpty() ? "" : " " + statusMessage));
        }
        String json = object != null && object.has("msg") ? body : errorJson(code, msg);
        return new Failure(code, msg, json);
    }

    /** {"code":code,"msg":msg} */
    public static String errorJson(int code, String msg) {
        JsonObject object = new JsonObject();
        object.addProperty("code", code);
        object.addProperty("msg", msg);
        return GSON.toJson(object);
    }

    /** Reads "url" from an upload answer {"url":"..."}; null when it has none. */
    public static String uploadedUrl(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                JsonElement url = element.getAsJsonObject().get("url");
                if (url != null && url.isJsonPrimitive()) {
                    return url.getAsString();
                }
            }
        } catch (RuntimeException ignored) {
            // not JSON
        }
        return null;
    }
}
