package com.xh.common.interceptors;

import com.xh.xhcore.common.http.strategy.LogUtils;

import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the shared module's request interceptors. The maker's ones sign requests for the
 * maker's servers (not part of this stand-in); the one here logs each exchange: method, URL,
 * status and time.
 */
public final class InterceptorUtils {
    private static final String TAG = "XHHttp";

    private static final Interceptor LOGGING = chain -> {
        Request request = chain.request();
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long millis = (System.nanoTime() - start) / 1_000_000L;
        LogUtils.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " (" + millis + " ms)");
        return response;
    };

    private InterceptorUtils() {
    }

    public static List<Interceptor> getInterceptors() {
        return Collections.singletonList(LOGGING);
    }
}
