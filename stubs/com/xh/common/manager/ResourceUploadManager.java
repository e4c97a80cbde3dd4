// Stand-in for the maker's common module resource upload (com.xh.common.manager): uploads one
// local file through xhcore's upload proxy and reports the result on the main thread as a map from
// the local path to the file's remote address.
package com.xh.common.manager;

import com.xh.xhcore.common.http.XHRequestCallBack;
import com.xh.xhcore.common.http.strategy.xh.upload.XHUploadProxy;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class ResourceUploadManager {

    public interface ResourceUploadListener {
        void onSuccess(Map<String, String> result);

        void onError(Throwable throwable);

        void showProgress(String... message);

        void hideProgress();
    }

    /**
     * Calls showProgress, then exactly one of onSuccess / onError, each after hideProgress.
     */
    public void httpUpload(final String localPath, final ResourceUploadListener listener) {
        listener.showProgress();
        XHUploadProxy.createOkHttp()
                .setLocalPath(localPath)
                .setExchangeToMainThread(true)
                .setCallback(new XHRequestCallBack.XHUploadCallBack() {
                    @Override
                    public void success(int reqId, String filePath) {
                        listener.hideProgress();
                        listener.onSuccess(Collections.singletonMap(localPath, filePath));
                    }

                    @Override
                    public void failed(int code, String msg) {
                        listener.hideProgress();
                        listener.onError(new IOException("upload failed (" + code + "): " + msg));
                    }
                })
                .request();
    }
}
