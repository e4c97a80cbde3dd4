package com.xh.xhcore.common.http.strategy.xh.download;

import com.xh.xhcore.common.http.XHRequestCallBack;

/**
 * Stand-in for the maker's xhcore download builder: collects URL, save path and callback;
 * {@link #request()} fetches the file (see {@link XHDownloadOkHttpProxy}).
 */
public abstract class XHDownloadProxy {
    protected String url;
    protected String savePath;
    protected String requestJsonParams;
    protected boolean exchangeToMainThread = true;
    protected XHRequestCallBack.XHDownloadCallBack callback;

    /** A new download fetched with OkHttp. */
    public static XHDownloadProxy createOkHttp() {
        return new XHDownloadOkHttpProxy();
    }

    /** An absolute http(s) URL, or a path on the configured server. */
    public XHDownloadProxy setUrl(String url) {
        this.url = url;
        return this;
    }

    /** Local file the download is written to. */
    public XHDownloadProxy setSavePath(String savePath) {
        this.savePath = savePath;
        return this;
    }

    /** Extra parameters as JSON text; a download GET sends none, so only null is expected. */
    public XHDownloadProxy setRequestJsonParams(String json) {
        this.requestJsonParams = json;
        return this;
    }

    public XHDownloadProxy setExchangeToMainThread(boolean exchangeToMainThread) {
        this.exchangeToMainThread = exchangeToMainThread;
        return this;
    }

    public XHDownloadProxy setCallback(XHRequestCallBack.XHDownloadCallBack callback) {
        this.callback = callback;
        return this;
    }

    /** Starts the download. */
    public abstract XHDownloadProxy request();
}
