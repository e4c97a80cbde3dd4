package com.xh.xhcore.common.http.strategy.xh.upload;

import com.xh.xhcore.common.http.XHRequestCallBack;
import com.xh.xhcore.common.http.strategy.xh.upload.bean.UploadFileEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's xhcore upload builder: collects local files, storage path, timeouts
 * and callback; {@link #request()} sends them (see {@link XHUploadOkHttpProxy}).
 */
public abstract class XHUploadProxy {
    protected String url;
    protected final List<String> localPaths = new ArrayList<>();
    /** Set by setLocalPaths: a batch (zip) upload, answered as a list whatever its size. */
    protected boolean batch;
    protected String requestJsonParams;
    protected boolean exchangeToMainThread = true;
    protected final List<String> aliyunExtraPath = new ArrayList<>();
    protected XHRequestCallBack.XHUploadCallBack callback;

    /** A new upload sent with OkHttp. */
    public static XHUploadProxy createOkHttp() {
        return new XHUploadOkHttpProxy();
    }

    /**
     * The maker's file-service address. This stand-in keeps it for the log only: files go to the
     * upload service of the configured server (see XHUploadOkHttpProxy).
     */
    public XHUploadProxy setUrl(String url) {
        this.url = url;
        return this;
    }

    public XHUploadProxy setLocalPath(String localPath) {
        batch = false;
        localPaths.clear();
        localPaths.add(localPath);
        return this;
    }

    public XHUploadProxy setUploadLocalPath(UploadFileEntity entity) {
        batch = false;
        localPaths.clear();
        localPaths.add(entity == null ? null : entity.getLocalPath());
        return this;
    }

    public XHUploadProxy setLocalPaths(String[] paths) {
        batch = true;
        localPaths.clear();
        if (paths != null) {
            localPaths.addAll(Arrays.asList(paths));
        }
        return this;
    }

    /** Extra parameters as JSON text, sent along as the form field "params". */
    public XHUploadProxy setRequestJsonParams(String json) {
        this.requestJsonParams = json;
        return this;
    }

    public XHUploadProxy setExchangeToMainThread(boolean exchangeToMainThread) {
        this.exchangeToMainThread = exchangeToMainThread;
        return this;
    }

    public abstract XHUploadProxy setReadTimeout(long millis);

    public abstract XHUploadProxy setConnectTimeout(long millis);

    public abstract XHUploadProxy setWriteTimeout(long millis);

    /** Folders of the storage path, sent along as the form field "path" joined with "/". */
    public XHUploadProxy setAliyunExtraPath(List<String> extraPath) {
        aliyunExtraPath.clear();
        if (extraPath != null) {
            aliyunExtraPath.addAll(extraPath);
        }
        return this;
    }

    public XHUploadProxy setCallback(XHRequestCallBack.XHUploadCallBack callback) {
        this.callback = callback;
        return this;
    }

    /** Starts the upload. */
    public abstract XHUploadProxy request();
}
