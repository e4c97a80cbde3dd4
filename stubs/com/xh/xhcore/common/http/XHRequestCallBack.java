package com.xh.xhcore.common.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's xhcore callback types: the result callbacks that the request, upload
 * and download proxies of this stand-in library call.
 */
public final class XHRequestCallBack {
    /** No answer from the server: connection refused, timeout, broken stream. */
    public static final int ERROR_NETWORK = -1;
    /** The server answered 2xx but its body could not be read as the expected type. */
    public static final int ERROR_PARSE = -2;
    /** The request could not be built (bad URL, missing local file). */
    public static final int ERROR_REQUEST = -3;

    private XHRequestCallBack() {
    }

    /**
     * Callback of an HTTP request. The type argument T decides how the response body is read:
     * String gets the raw body text, any other type is parsed from the body's JSON with Gson.
     */
    public abstract static class HttpCallBack<T> {
        public abstract void success(T t);

        public abstract void failed(int code, String msg);

        /**
         * Called by the transport on failure. responseBody is the JSON error answer of the server
         * ({"code":..,"msg":".."}), or null when no answer came (network failure). By default only
         * code and message are handed on.
         */
        public void onFailure(int code, String msg, String responseBody) {
            failed(code, msg);
        }

        /**
         * The type argument T as given by the subclass (usually an anonymous class), Object when
         * it cannot be read.
         */
        public Type getResultType() {
            Map<TypeVariable<?>, Type> bindings = new HashMap<>();
            Type type = getClass();
            while (type != null) {
                Class<?> raw;
                if (type instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) type;
                    raw = (Class<?>) pt.getRawType();
                    TypeVariable<?>[] vars = raw.getTypeParameters();
                    Type[] args = pt.getActualTypeArguments();
                    for (int i = 0; i < vars.length && i < args.length; i++) {
                        Type arg = args[i];
                        if (arg instanceof TypeVariable && bindings.containsKey(arg)) {
                            arg = bindings.get(arg);
                        }
                        bindings.put(vars[i], arg);
                    }
                } else if (type instanceof Class) {
                    raw = (Class<?>) type;
                } else {
                    break;
                }
                if (raw == HttpCallBack.class) {
                    Type result = bindings.get(HttpCallBack.class.getTypeParameters()[0]);
                    if (result == null || result instanceof TypeVariable) {
                        return Object.class;
                    }
                    return result;
                }
                type = raw.getGenericSuperclass();
            }
            return Object.class;
        }
    }

    /** Callback of a file upload; filePath in success is the remote address of the stored file. */
    public abstract static class XHUploadCallBack {
        public abstract void success(int reqId, String filePath);

        public abstract void failed(int code, String msg);

        /** Progress of one file: now of total bytes sent. Does nothing by default. */
        public void onProgress(int reqId, double total, double now, String filePath) {
        }
    }

    /** Callback of a file download; filePath in success is the local path of the saved file. */
    public abstract static class XHDownloadCallBack {
        public abstract void success(String filePath);

        public abstract void failed(int code, String msg);
    }
}
