/*
 * Wraps the xhcore OkHttp proxies in request, upload and download calls that report to
 * AbstractOnApiListener listeners. Each request method builds a fresh proxy with createOkHttp and
 * sets the server type, URL, method and interceptors. It then attaches either a body or query
 * params, sets the callback, calls request() and returns the proxy. Uploads add an extra storage
 * path made of a fixed folder and the current time in milliseconds. Box downloads fall back to the
 * direct download when they fail. requestSync and the upload with isAsync false both return a bean
 * that the callbacks fill. The only field is a constant, so calls do not share any state.
 */
package com.xh.common.networkapi;

import android.text.TextUtils;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.android.bean.RequestFailBean;
import com.xh.common.interceptors.InterceptorUtils;
import com.xh.common.manager.UserManager;
import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.response.ResponseBean;
import com.xh.common.networkapi.response.UploadResBean;
import com.xh.xhcore.common.http.XHRequestCallBack;
import com.xh.xhcore.common.http.strategy.LogUtils;
import com.xh.xhcore.common.http.strategy.okhttp.upload.UploadOkHttp;
import com.xh.xhcore.common.http.strategy.xh.download.XHDownloadOkHttpProxy;
import com.xh.xhcore.common.http.strategy.xh.download.XHDownloadProxy;
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestOkHttpProxy;
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestProxy;
import com.xh.xhcore.common.http.strategy.xh.upload.XHUploadOkHttpProxy;
import com.xh.xhcore.common.http.strategy.xh.upload.XHUploadProxy;
import com.xh.xhcore.common.http.strategy.xh.upload.bean.UploadFileEntity;
import com.xh.xhcore.common.util.JsonUtil;
import com.xuehai.service.box.BoxServer;
import com.xuehai.service.file.FileServiceCallback;
import com.xuehai.service.file.FileServiceStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseBrushApiImpl implements BaseBrushApi {
    /**
     * Log tag used only by the single-file upload and by getFileServerParam.
     */
    private static final String LOG_TAG = "TopicTrainingUpload";

    /**
     * Shared builder for the body-based GET, POST, PATCH and DELETE calls; all current callers
     * pass exchangeToMainThread as true. The body is attached only when non-null, so a null body sends no body
     * data.
     */
    private <T> XHRequestOkHttpProxy brushRequest(String serverType, String url, Object body, String method, boolean exchangeToMainThread, AbstractOnApiListener<T> callback) {
        // The interceptor list is fetched from InterceptorUtils on every call rather than being
        // held by this class.
        XHRequestOkHttpProxy okHttpProxy = (XHRequestOkHttpProxy) XHRequestProxy.createOkHttp()
                .setServerType(serverType)
                .setUrl(url)
                .setMethod(method)
                .setInterceptors(InterceptorUtils.getInterceptors());
        if (body != null) {
            okHttpProxy.setBodyData(body);
        }
        // Not a sync/async switch: only requestSync sets setIsAsync(false).
        okHttpProxy.setExchangeToMainThread(exchangeToMainThread).setCallback(callback).request();
        // The caller receives the same proxy object that the callback is bound to, after request()
        // has been started.
        return okHttpProxy;
    }

    @Override
    public <T> XHRequestOkHttpProxy getRequest(String serverType, String url, Object body, AbstractOnApiListener<T> callback) {
        // For this GET, a non-null body is attached as body data and is not turned into query
        // params. Use the Map overload to build a query string.
        return brushRequest(serverType, url, body, "GET", true, callback);
    }

    @Override
    public <T> XHRequestOkHttpProxy getRequest(String serverType, String url, Map<String, String> param, AbstractOnApiListener<T> callback) {
        XHRequestOkHttpProxy okHttpProxy = (XHRequestOkHttpProxy) XHRequestProxy.createOkHttp()
                .setServerType(serverType)
                .setUrl(url)
                .setMethod("GET")
                .setInterceptors(InterceptorUtils.getInterceptors());
        // A null map sends the URL with no added query params.
        if (param != null) {
            okHttpProxy.setQueryParams(param);
        }
        okHttpProxy.setExchangeToMainThread(true).setCallback(callback).request();
        return okHttpProxy;
    }

    @Override
    public <T> XHRequestOkHttpProxy getRequest(String serverType, String url, Map<String, String> param, boolean exchangeToMainThread, AbstractOnApiListener<T> callback) {
        XHRequestOkHttpProxy okHttpProxy = (XHRequestOkHttpProxy) XHRequestProxy.createOkHttp()
                .setServerType(serverType)
                .setUrl(url)
                .setMethod("GET")
                .setInterceptors(InterceptorUtils.getInterceptors());
        if (param != null) {
            okHttpProxy.setQueryParams(param);
        }
        okHttpProxy.setExchangeToMainThread(exchangeToMainThread).setCallback(callback).request();
        return okHttpProxy;
    }

    @Override
    public <T> XHRequestOkHttpProxy postRequest(String serverType, String url, Map<String, String> param, AbstractOnApiListener<T> callback) {
        XHRequestOkHttpProxy okHttpProxy = (XHRequestOkHttpProxy) XHRequestProxy.createOkHttp()
                .setServerType(serverType)
                .setUrl(url)
                .setMethod("POST")
                .setInterceptors(InterceptorUtils.getInterceptors());
        if (param != null) {
            okHttpProxy.setQueryParams(param);
        }
        okHttpProxy.setExchangeToMainThread(true).setCallback(callback).request();
        return okHttpProxy;
    }

    @Override
    public <T> XHRequestOkHttpProxy postRequest(String serverType, String url, Object body, AbstractOnApiListener<T> callback) {
        return brushRequest(serverType, url, body, "POST", true, callback);
    }

    @Override
    public <T> XHRequestOkHttpProxy patchRequest(String serverType, String url, Object body, AbstractOnApiListener<T> callback) {
        return brushRequest(serverType, url, body, "PATCH", true, callback);
    }

    @Override
    public <T> ResponseBean<T> requestSync(String method, String serverType, String url, Map<String, String> param, Object body, Class<T> resultClazz) {
        // The method string is passed through as given, for example "GET" or "PUT". Unlike the
        // async helpers, this call can set both a body and query params together.
        XHRequestOkHttpProxy okHttpProxy = (XHRequestOkHttpProxy) XHRequestProxy.createOkHttp()
                .setServerType(serverType)
                .setUrl(url)
                .setMethod(method)
                .setInterceptors(InterceptorUtils.getInterceptors())
                .setIsAsync(false);
        if (body != null) {
            okHttpProxy.setBodyData(body);
        }
        if (param != null) {
            okHttpProxy.setQueryParams(param);
        }
        // Only the callbacks below write to this bean. If neither has fired by the time request()
        // returns, the caller gets a bean that still holds its default fields.
        final ResponseBean<T> bean = new ResponseBean<>();
        // The listener is typed String, so onSuccess receives the raw response text and parses it
        // into resultClazz with JsonUtil.
        okHttpProxy.setCallback(new AbstractOnApiListener<String>() {
            @Override
            public void onSuccess(String value) {
                bean.setSuccess(true);
                bean.setData(JsonUtil.parseObject(value, resultClazz));
            }

            @Override
            public void onError(RequestFailBean error) {
                // On failure data is left unset. code comes from the error code and msg from the
                // business error message.
                bean.setSuccess(false);
                bean.setCode(error.getErrorCode());
                bean.setMsg(error.getBusinessErrorMsg());
            }
        }).request();
        return bean;
    }

    @Override
    public <T> XHRequestOkHttpProxy deleteRequest(String serverType, String url, Object body, AbstractOnApiListener<T> callback) {
        // Body-based DELETE. A null body sends no body data.
        return brushRequest(serverType, url, body, "DELETE", true, callback);
    }

    @Override
    public <T> XHRequestOkHttpProxy deleteRequest(String serverType, String url, Map<String, String> param, AbstractOnApiListener<T> callback) {
        XHRequestOkHttpProxy okHttpProxy = (XHRequestOkHttpProxy) XHRequestProxy.createOkHttp()
                .setServerType(serverType)
                .setUrl(url)
                .setMethod("DELETE")
                .setInterceptors(InterceptorUtils.getInterceptors());
        // Map-based DELETE. The entries become query params, and a null map adds none.
        if (param != null) {
            okHttpProxy.setQueryParams(param);
        }
        okHttpProxy.setExchangeToMainThread(true).setCallback(callback).request();
        return okHttpProxy;
    }

    /**
     * POST wrapper that reports only success or failure. On any success the caller's listener
     * receives true, whatever value arrived. Errors are passed through unchanged, and a null
     * callback is allowed.
     */
    public XHRequestOkHttpProxy postBooleanRequest(String serverType, String url, Object body, final AbstractOnApiListener<Boolean> callback) {
        return brushRequest(serverType, url, body, "POST", true, new AbstractOnApiListener<Boolean>() {

            @Override
            public void onSuccess(Boolean value) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(RequestFailBean error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

        });
    }

    /**
     * 单个本地文件上传
     */
    @Override
    public XHUploadOkHttpProxy postFileRequest(String url, String localPath, final AbstractOnApiListener<String> callback) {
        // The two entries are a fixed folder and the current time in milliseconds, for example
        // [mistakenotebook, 1234567890123]. Uploads made in different milliseconds therefore get
        // different storage paths.
        List<String> extraPath = new ArrayList<String>(2);
        extraPath.add("mistakenotebook");
        extraPath.add(System.currentTimeMillis() + "");
        LogUtils.d(LOG_TAG, "postFileRequest start url=" + url + ", localPath=" + localPath + ", extraPath=" + extraPath);
        // All three timeouts are 30000. The JSON params carry the XH-Application header built by
        // getFileServerParam.
        XHUploadOkHttpProxy uploadOkHttpProxy = (XHUploadOkHttpProxy) XHUploadProxy.createOkHttp()
                .setUrl(url)
                .setLocalPath(localPath)
                .setRequestJsonParams(getFileServerParam("CA106004"))
                .setExchangeToMainThread(true)
                .setReadTimeout(30000L)
                .setConnectTimeout(30000L)
                .setWriteTimeout(30000L)
                .setAliyunExtraPath(extraPath)
                .setCallback(new XHRequestCallBack.XHUploadCallBack() {
                    @Override
                    public void success(int reqId, String filePath) {
                        // success and failed both null-check the listener before forwarding, so a
                        // null callback only loses the notification.
                        LogUtils.d(LOG_TAG, "postFileRequest success reqId=" + reqId + ", localPath=" + localPath + ", filePath=" + filePath);
                        if (callback != null) {
                            callback.success(filePath);
                        }
                    }

                    @Override
                    public void failed(int code, String msg) {
                        LogUtils.e(LOG_TAG, "postFileRequest failed code=" + code + ", msg=" + msg + ", localPath=" + localPath);
                        if (callback != null) {
                            callback.failed(code, msg);
                        }
                    }

                    @Override
                    public void onProgress(int reqId, double total, double now, String filePath) {
                        // The call to super keeps the base class's progress handling; this
                        // override only adds logging.
                        super.onProgress(reqId, total, now, filePath);
                        LogUtils.d(LOG_TAG, "postFileRequest progress id=" + reqId + ", now=" + now + ", total=" + total + ", localPath=" + localPath);
                    }
                });
        ((UploadOkHttp) uploadOkHttpProxy.getBaseRequest()).setConnectionKeepAliveMillis(0L);
        // request() runs only after the underlying UploadOkHttp's keep-alive has been set to 0 on
        // the line above, so the setting applies to this upload.
        return (XHUploadOkHttpProxy) uploadOkHttpProxy.request();
    }


    /**
     * Builds a JSON string whose headList holds a nested JSON object as text. For example, code X
     * gives headList = "{\"XH-Application\":\"X\"}" alongside timeout 30.
     */
    private String getFileServerParam(String applicationCode) {
        JSONObject head = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            head.put("XH-Application", applicationCode);
            params.put("headList", head.toString());
            params.put("timeout", 30);
        } catch (JSONException e) {
            // On JSONException the error is only logged, and whatever was already put into params
            // is still returned as text.
            LogUtils.e(LOG_TAG, "getFileServerParam error=" + e.getMessage());
        }
        return params.toString();
    }

    /**
     * 文件上传，type 非空时追加到存储路径中
     */
    @Override
    public UploadResBean postFileRequest(String url,
                                         String localPath,
                                         String type, boolean isAsync, final AbstractOnApiListener<UploadResBean> callback) {
        // A non-empty type becomes a middle segment. For example, type img gives [gqstu, img,
        // <millis>], while a null or empty type gives [gqstu, <millis>].
        List<String> extraPath = new ArrayList<String>(2);
        extraPath.add("gqstu");
        if (!TextUtils.isEmpty(type)) {
            extraPath.add(type);
        }
        extraPath.add(System.currentTimeMillis() + "");
        // This bean is filled when a callback fires; on success, code is 200 and msg holds the
        // remote file path. With isAsync false the callbacks run on the upload's own thread and the
        // bean is returned once the upload ends, else right after request().
        final UploadResBean result = new UploadResBean();
        // The latch has a count of one, so whichever callback fires first releases a waiting
        // caller.
        final CountDownLatch done = new CountDownLatch(1);
        UploadFileEntity entity = new UploadFileEntity(localPath);
        XHUploadProxy.createOkHttp().setUrl(url)
                .setUploadLocalPath(entity)
                .setAliyunExtraPath(extraPath)
                .setExchangeToMainThread(isAsync)
                .setCallback(new XHRequestCallBack.XHUploadCallBack() {
                    @Override
                    public void success(int reqId, String filePath) {
                        result.setSuccess(true);
                        result.setCode(200);
                        result.setMsg(filePath);
                        // countDown runs before the listener call, so a waiting caller may resume
                        // while the listener is still running.
                        done.countDown();
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void failed(int code, String msg) {
                        result.setSuccess(false);
                        result.setCode(code);
                        result.setMsg(msg);
                        done.countDown();
                        if (callback != null) {
                            callback.failed(code, msg);
                        }
                    }

                }).request();
        // await has no timeout. With isAsync false, this method returns only after one of the
        // callbacks fires or the thread is interrupted.
        if (!isAsync) {
            try {
                done.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the bean is returned as it is, possibly with
                // success, code and msg not yet set.
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }

    @Override
    public XHUploadOkHttpProxy postFileRequest(String url, List<String> localPaths, final AbstractOnApiListener<String> callback) {
        // Every file in the batch shares the same [gqstu, <millis>] path.
        List<String> extraPath = new ArrayList<String>(2);
        extraPath.add("gqstu");
        extraPath.add(System.currentTimeMillis() + "");

        // A null list throws NullPointerException here, while an empty list passes an empty array
        // to the upload.
        String[] localPathArr = (localPaths.toArray(new String[localPaths.size()]));

        XHUploadOkHttpProxy uploadOkHttpProxy = (XHUploadOkHttpProxy) XHUploadOkHttpProxy.createOkHttp()
                .setUrl(url)
                .setLocalPaths(localPathArr)
                .setRequestJsonParams("{\"timeout\":30000}")
                .setExchangeToMainThread(true)
                .setAliyunExtraPath(extraPath)
                .setCallback(new XHRequestCallBack.XHUploadCallBack() {
                    @Override
                    public void success(int reqId, String filePath) {
                        if (callback != null) {
                            callback.success(filePath);
                        }
                    }

                    @Override
                    public void failed(int code, String msg) {
                        if (callback != null) {
                            callback.failed(code, msg);
                        }
                    }
                });

        return (XHUploadOkHttpProxy) uploadOkHttpProxy.request();
    }

    /**
     * 文件下载
     */
    @Override
    public XHDownloadOkHttpProxy downloadFileRequest(String url, String savePath, final AbstractOnApiListener<String> callback) {
        // JSON params are set to null explicitly. On success the listener receives the file path
        // that the download reports.
        XHDownloadOkHttpProxy okHttpProxy = (XHDownloadOkHttpProxy) XHDownloadProxy.createOkHttp()
                .setUrl(url)
                .setSavePath(savePath)
                .setRequestJsonParams(null)
                .setExchangeToMainThread(true)
                .setCallback(new XHRequestCallBack.XHDownloadCallBack() {
                    @Override
                    public void success(String filePath) {
                        if (callback != null) {
                            callback.success(filePath);
                        }
                    }

                    @Override
                    public void failed(int code, String msg) {
                        if (callback != null) {
                            callback.failed(code, msg);
                        }
                    }
                }).request();
        return okHttpProxy;
    }

    @Override
    public void downloadFileRequestWithBox(final String url, final String savePath, final AbstractOnApiListener<String> listener) {
        FileServiceStatus.DownRequest downRequest = new FileServiceStatus.DownRequest(url, savePath);
        // The box service is tried first, with a request that carries the same url and savePath.
        BoxServer.getInstance().download(downRequest, new FileServiceCallback.Download() {

            @Override
            public void beforeStart(boolean isAsync, XHDownloadOkHttpProxy okHttpProxy) {
            }

            @Override
            public void success(String filePath) {
                if (listener != null) {
                    listener.success(filePath);
                }
            }

            @Override
            public void failed(int errcode, String message) {
                // Any box failure, whatever its errcode, triggers a direct download with the same
                // url, savePath and listener. The listener never sees the box error, only the
                // outcome of the fallback.
                downloadFileRequest(url, savePath, listener);
            }
        });
    }

    /**
     * Reads the current user id from the UserManager singleton on each call.
     */
    public String getUserId() {
        return UserManager.getInstance().getUserId();
    }

    @Override
    public boolean checkUserNotEmpty() {
        // Returns true with no check.
        return true;
    }
}
