package com.xh.xhcore.common.http.strategy.xh.request;

import com.xh.xhcore.common.http.XHRequestCallBack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;

/**
 * Stand-in for the maker's xhcore request builder: collects server type, path, method, query
 * parameters, body, interceptors and callback; {@link #request()} sends it (see
 * {@link XHRequestOkHttpProxy}).
 */
public abstract class XHRequestProxy {
    protected String serverType;
    protected String url;
    protected String method = "GET";
    protected final List<Interceptor> interceptors = new ArrayList<>();
    protected final Map<String, String> queryParams = new LinkedHashMap<>();
    protected Object bodyData;
    protected boolean isAsync = true;
    protected boolean exchangeToMainThread = true;
    protected XHRequestCallBack.HttpCallBack<?> callback;

    /** A new request sent with OkHttp. */
    public static XHRequestProxy createOkHttp() {
        return new XHRequestOkHttpProxy();
    }

    /** Names the server whose base URL a relative url is resolved against. */
    public XHRequestProxy setServerType(String serverType) {
        this.serverType = serverType;
        return this;
    }

    /** A path on the server (may hold its own query string) or an absolute http(s) URL. */
    public XHRequestProxy setUrl(String url) {
        this.url = url;
        return this;
    }

    public XHRequestProxy setMethod(String method) {
        this.method = method == null ? "GET" : method.toUpperCase(java.util.Locale.ROOT);
        return this;
    }

    public XHRequestProxy setInterceptors(List<Interceptor> interceptors) {
        this.interceptors.clear();
        if (interceptors != null) {
            this.interceptors.addAll(interceptors);
        }
        return this;
    }

    /**
     * false sends the request on the calling thread and runs the callback there before
     * {@link #request()} returns.
     */
    public XHRequestProxy setIsAsync(boolean isAsync) {
        this.isAsync = isAsync;
        return this;
    }

    /** Sent as the JSON body (Gson); a String is sent as it is. */
    public XHRequestProxy setBodyData(Object bodyData) {
        this.bodyData = bodyData;
        return this;
    }

    /** Added to the query string. */
    public XHRequestProxy setQueryParams(Map<String, String> params) {
        this.queryParams.clear();
        if (params != null) {
            this.queryParams.putAll(params);
        }
        return this;
    }

    /** true runs the callback of an asynchronous request on the main thread, false on the worker. */
    public XHRequestProxy setExchangeToMainThread(boolean exchangeToMainThread) {
        this.exchangeToMainThread = exchangeToMainThread;
        return this;
    }

    public XHRequestProxy setCallback(XHRequestCallBack.HttpCallBack<?> callback) {
        this.callback = callback;
        return this;
    }

    /** Sends the request. */
    public abstract XHRequestProxy request();
}
