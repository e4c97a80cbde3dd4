package com.xh.xhcore.common.http.strategy.xh.upload;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.xh.xhcore.common.http.XHMicroServer;
import com.xh.xhcore.common.http.XHRequestCallBack;
import com.xh.xhcore.common.http.strategy.LogUtils;
import com.xh.xhcore.common.http.strategy.okhttp.OkHttpTransport;
import com.xh.xhcore.common.http.strategy.okhttp.upload.UploadOkHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the maker's xhcore OkHttp upload. Each file is sent as a multipart POST (part
 * "file"; fields "path" and "params" when set) to {@code <server base URL>/upload}, where the
 * answer is JSON {"url":"..."}; a non-2xx answer is JSON {"code":int,"msg":"..."}.
 * A single-file upload (setLocalPath, setUploadLocalPath) reports success(reqId, url); a batch
 * (setLocalPaths) reports success(reqId, JSON array [{"url":..,"md5":..}] in the order of the
 * paths), for any number of files. The first failure reports failed(code, msg)
 * and ends the upload. The work runs on a worker thread; the callback runs on the main thread when
 * setExchangeToMainThread(true), else on that worker.
 */
public class XHUploadOkHttpProxy extends XHUploadProxy {
    private static final String TAG = "XHUpload";
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final UploadOkHttp baseRequest = new UploadOkHttp();
    private final int reqId = NEXT_ID.getAndIncrement();

    /** The OkHttp settings this upload runs with (an UploadOkHttp). */
    public Object getBaseRequest() {
        return baseRequest;
    }

    @Override
    public XHUploadProxy setReadTimeout(long millis) {
        baseRequest.setReadTimeout(millis);
        return this;
    }

    @Override
    public XHUploadProxy setConnectTimeout(long millis) {
        baseRequest.setConnectTimeout(millis);
        return this;
    }

    @Override
    public XHUploadProxy setWriteTimeout(long millis) {
        baseRequest.setWriteTimeout(millis);
        return this;
    }

    @Override
    public XHUploadProxy request() {
        final List<String> paths = new ArrayList<>(localPaths);
        OkHttpTransport.WORKER.execute(() -> run(paths));
        return this;
    }

    private void run(List<String> paths) {
        if (paths.isEmpty()) {
            fail(XHRequestCallBack.ERROR_REQUEST, "没有要上传的文件");
            return;
        }
        HttpUrl target = OkHttpTransport.resolve(XHMicroServer.SERVER_TYPE_APP, "/upload");
        if (target == null) {
            fail(XHRequestCallBack.ERROR_REQUEST, "上传地址无效");
            return;
        }
        JsonArray results = new JsonArray();
        String lastUrl = null;
        for (String path : paths) {
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                fail(XHRequestCallBack.ERROR_REQUEST, "文件不存在: " + path);
                return;
            }
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(file, OCTET_STREAM));
            if (!aliyunExtraPath.isEmpty()) {
                form.addFormDataPart("path", String.join("/", aliyunExtraPath));
            }
            if (requestJsonParams != null) {
                form.addFormDataPart("params", requestJsonParams);
            }
            Request request = new Request.Builder().url(target).post(form.build()).build();
            try (Response response = baseRequest.client().newCall(request).execute()) {
                String text = OkHttpTransport.bodyText(response);
                if (!response.isSuccessful()) {
                    OkHttpTransport.Failure failure = OkHttpTransport.httpFailure(response.code(), response.message(), text);
                    fail(failure.code, failure.msg);
                    return;
                }
                String remote = OkHttpTransport.uploadedUrl(text);
                if (remote == null || remote.isEmpty()) {
                    fail(XHRequestCallBack.ERROR_PARSE, "上传结果缺少url: " + text);
                    return;
                }
                lastUrl = remote;
                JsonObject item = new JsonObject();
                item.addProperty("url", remote);
                item.addProperty("md5", md5(file));
                results.add(item);
                final long size = file.length();
                final String local = path;
                OkHttpTransport.deliver(exchangeToMainThread, () -> {
                    if (callback != null) {
                        callback.onProgress(reqId, size, size, local);
                    }
                });
            } catch (IOException e) {
                LogUtils.e(TAG, "upload " + path + " (for " + url + ") failed: " + e);
                fail(XHRequestCallBack.ERROR_NETWORK, "网络异常，请检查网络后重试");
                return;
            }
        }
        final String result = batch ? OkHttpTransport.GSON.toJson(results) : lastUrl;
        OkHttpTransport.deliver(exchangeToMainThread, () -> {
            if (callback != null) {
                callback.success(reqId, result);
            }
        });
    }

    private void fail(int code, String msg) {
        LogUtils.e(TAG, "upload failed code=" + code + ", msg=" + msg);
        OkHttpTransport.deliver(exchangeToMainThread, () -> {
            if (callback != null) {
                callback.failed(code, msg);
            }
        });
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
