/*
 * Declares the app's network calls: JSON requests by HTTP method, addressed by a serverType and
 * URL, plus file uploads, file downloads and a user check. Most methods have two overloads. One
 * sends an Object body and the other sends a String map, which the implementation attaches as
 * query parameters.
 */
package com.xh.common.networkapi;

import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.response.ResponseBean;
import com.xh.common.networkapi.response.UploadResBean;
import com.xh.xhcore.common.http.strategy.xh.download.XHDownloadOkHttpProxy;
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestOkHttpProxy;
import com.xh.xhcore.common.http.strategy.xh.upload.XHUploadOkHttpProxy;

import java.util.List;
import java.util.Map;

/**
 * Network entry points in which every async call takes an AbstractOnApiListener and most return the
 * proxy built for it. requestSync and the five-argument postFileRequest return a result bean instead.
 */
public interface BaseBrushApi {
    <T> XHRequestOkHttpProxy getRequest(String serverType, String url, Object body, AbstractOnApiListener<T> callback);

    <T> XHRequestOkHttpProxy getRequest(String serverType, String url, Map<String, String> param, AbstractOnApiListener<T> callback);

    <T> XHRequestOkHttpProxy getRequest(String serverType, String url, Map<String, String> param, boolean exchangeToMainThread, AbstractOnApiListener<T> callback);

    <T> XHRequestOkHttpProxy postRequest(String serverType, String url, Map<String, String> param, AbstractOnApiListener<T> callback);

    <T> XHRequestOkHttpProxy postRequest(String serverType, String url, Object body, AbstractOnApiListener<T> callback);

    <T> XHRequestOkHttpProxy patchRequest(String serverType, String url, Object body, AbstractOnApiListener<T> callback);

    <T> ResponseBean<T> requestSync(String method, String serverType, String url, Map<String, String> param, Object body, Class<T> resultClazz);

    <T> XHRequestOkHttpProxy deleteRequest(String serverType, String url, Object body, AbstractOnApiListener<T> callback);

    <T> XHRequestOkHttpProxy deleteRequest(String serverType, String url, Map<String, String> param, AbstractOnApiListener<T> callback);

    /**
     * Uploads a single local file. On success the listener receives the file path that the upload
     * reports.
     */
    XHUploadOkHttpProxy postFileRequest(String url, String localPath, AbstractOnApiListener<String> callback);

    /**
     * Uploads one file and returns a result bean directly. A non-empty type becomes an extra
     * storage path segment, and isAsync decides whether the call waits for the upload to end.
     */
    UploadResBean postFileRequest(String url, String localPath, String type, boolean isAsync, AbstractOnApiListener<UploadResBean> callback);

    /**
     * Downloads url straight to savePath and reports the saved file path.
     */
    XHDownloadOkHttpProxy downloadFileRequest(String url, String savePath, AbstractOnApiListener<String> callback);

    /**
     * Uploads several local files in one request. localPaths must not be null.
     */
    XHUploadOkHttpProxy postFileRequest(String url, List<String> localPaths, AbstractOnApiListener<String> callback);

    /**
     * Tries the box service first and falls back to a direct download if it fails.
     */
    void downloadFileRequestWithBox(String url, String savePath, AbstractOnApiListener<String> listener);

    /**
     * BaseBrushApiImpl returns true here without checking any user state.
     */
    boolean checkUserNotEmpty();

}
