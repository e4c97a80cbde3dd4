package com.xh.xhcore.common.http.strategy.xh.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xh.xhcore.common.http.XHRequestCallBack;
import com.xh.xhcore.common.http.strategy.LogUtils;
import com.xh.xhcore.common.http.strategy.okhttp.OkHttpTransport;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the maker's xhcore OkHttp request: sends real HTTP with OkHttp and hands the answer
 * to the callback.
 *
 * <ul>
 *   <li>URL: base URL of the server type (XHMicroServer) + path, plus the query parameters.</li>
 *   <li>Body: the body object as JSON (Gson). POST, PUT and PATCH without a body send "{}". GET
 *       cannot carry a body, so the top-level fields of its body object go to the query string.</li>
 *   <li>2xx: the body is the result itself. The callback's type argument decides how it is read:
 *       String gets the raw text, any other type is parsed with Gson; an empty body gives null.</li>
 *   <li>Other status: JSON {"code":int,"msg":"..."} goes to {@code onFailure(code, msg, body)};
 *       no answer at all gives {@code onFailure(ERROR_NETWORK, msg, null)}.</li>
 * </ul>
 */
public class XHRequestOkHttpProxy extends XHRequestProxy {
    private static final String TAG = "XHRequest";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** The outcome of one exchange, ready to be handed to the callback. */
    private static final class Outcome {
        boolean ok;
        Object value;
        int code;
        String msg;
        String errorBody;
    }

    @Override
    public XHRequestProxy request() {
        final Request httpRequest;
        try {
            httpRequest = buildRequest();
        } catch (RuntimeException e) {
            Outcome outcome = new Outcome();
            outcome.code = XHRequestCallBack.ERROR_REQUEST;
            outcome.msg = "请求无效: " + e.getMessage();
            LogUtils.e(TAG, outcome.msg);
            OkHttpTransport.deliver(isAsync && exchangeToMainThread, () -> hand(outcome));
            return this;
        }
        OkHttpClient client = client();
        if (!isAsync) {
            Outcome outcome;
            try (Response response = client.newCall(httpRequest).execute()) {
                outcome = read(response);
            } catch (IOException e) {
                outcome = networkFailure(httpRequest, e);
            }
            hand(outcome);
            return this;
        }
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Outcome outcome = networkFailure(httpRequest, e);
                OkHttpTransport.deliver(exchangeToMainThread, () -> hand(outcome));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Outcome outcome;
                try (Response r = response) {
                    outcome = read(r);
                } catch (IOException e) {
                    outcome = networkFailure(httpRequest, e);
                }
                final Outcome result = outcome;
                OkHttpTransport.deliver(exchangeToMainThread, () -> hand(result));
            }
        });
        return this;
    }

    private OkHttpClient client() {
        if (interceptors.isEmpty()) {
            return OkHttpTransport.CLIENT;
        }
        OkHttpClient.Builder builder = OkHttpTransport.CLIENT.newBuilder();
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        return builder.build();
    }

    private Request buildRequest() {
        HttpUrl base = OkHttpTransport.resolve(serverType, url);
        if (base == null) {
            throw new IllegalArgumentException("url " + url + " (server " + serverType + ")");
        }
        HttpUrl.Builder urlBuilder = base.newBuilder();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        RequestBody body = null;
        boolean bodyless = "GET".equals(method) || "HEAD".equals(method);
        if (bodyless) {
            if (bodyData != null) {
                addBodyFieldsToQuery(urlBuilder, bodyData);
            }
        } else if (bodyData != null) {
            String json = bodyData instanceof String ? (String) bodyData : OkHttpTransport.GSON.toJson(bodyData);
            body = RequestBody.create(json, JSON);
        } else if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
            body = RequestBody.create("{}", JSON);
        }
        return new Request.Builder()
                .url(urlBuilder.build())
                .header("Accept", "application/json")
                .method(method, body)
                .build();
    }

    private static void addBodyFieldsToQuery(HttpUrl.Builder urlBuilder, Object bodyData) {
        JsonElement tree = bodyData instanceof String
                ? JsonParser.parseString((String) bodyData)
                : OkHttpTransport.GSON.toJsonTree(bodyData);
        if (!tree.isJsonObject()) {
            throw new IllegalArgumentException("a GET body must be a JSON object");
        }
        JsonObject object = tree.getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : object.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonNull()) {
                continue;
            }
            urlBuilder.addQueryParameter(field.getKey(),
                    value.isJsonPrimitive() ? value.getAsString() : OkHttpTransport.GSON.toJson(value));
        }
    }

    private Outcome read(Response response) throws IOException {
        String text = OkHttpTransport.bodyText(response);
        Outcome outcome = new Outcome();
        if (!response.isSuccessful()) {
            OkHttpTransport.Failure failure = OkHttpTransport.httpFailure(response.code(), response.message(), text);
            outcome.code = failure.code;
            outcome.msg = failure.msg;
            outcome.errorBody = failure.json;
            LogUtils.e(TAG, method + " " + response.request().url() + " -> " + response.code() + " " + text);
            return outcome;
        }
        Type type = callback == null ? Object.class : callback.getResultType();
        try {
            if (type == String.class) {
                outcome.value = text;
            } else if (text.trim().isEmpty()) {
                outcome.value = null;
            } else {
                outcome.value = OkHttpTransport.GSON.fromJson(text, type);
            }
            outcome.ok = true;
        } catch (RuntimeException e) {
            outcome.code = XHRequestCallBack.ERROR_PARSE;
            outcome.msg = "数据解析失败: " + e.getMessage();
            outcome.errorBody = OkHttpTransport.errorJson(outcome.code, outcome.msg);
            LogUtils.e(TAG, method + " " + response.request().url() + " parse " + type + " failed: " + e);
        }
        return outcome;
    }

    private Outcome networkFailure(Request httpRequest, IOException e) {
        LogUtils.e(TAG, httpRequest.method() + " " + httpRequest.url() + " failed: " + e);
        Outcome outcome = new Outcome();
        outcome.code = XHRequestCallBack.ERROR_NETWORK;
        outcome.msg = "网络异常，请检查网络后重试";
        return outcome;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void hand(Outcome outcome) {
        XHRequestCallBack.HttpCallBack cb = callback;
        if (cb == null) {
            return;
        }
        if (outcome.ok) {
            cb.success(outcome.value);
        } else {
            cb.onFailure(outcome.code, outcome.msg, outcome.errorBody);
        }
    }
}
