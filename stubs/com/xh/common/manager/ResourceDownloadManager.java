// Stand-in for the maker's common module resource download (com.xh.common.manager): fetches one
// file through xhcore's download proxy into the given path and reports the result on the main
// thread.
package com.xh.common.manager;

import com.xh.xhcore.common.http.XHRequestCallBack;
import com.xh.xhcore.common.http.strategy.xh.download.XHDownloadProxy;

import java.io.IOException;

public class ResourceDownloadManager {

    public interface ResourceDownloadListener {
        void onSuccess(String localPath);

        void onError(Throwable throwable);

        void showProgress(String... message);

        void hideProgress();
    }

    /**
     * Calls showProgress, then exactly one of onSuccess (with the saved file's path) / onError,
     * each after hideProgress.
     */
    public void downloadFile(String url, String savePath, final ResourceDownloadListener listener) {
        listener.showProgress();
        XHDownloadProxy.createOkHttp()
                .setUrl(url)
                .setSavePath(savePath)
                .setExchangeToMainThread(true)
                .setCallback(new XHRequestCallBack.XHDownloadCallBack() {
                    @Override
                    public void success(String filePath) {
                        listener.hideProgress();
                        listener.onSuccess(filePath);
                    }

                    @Override
                    public void failed(int code, String msg) {
                        listener.hideProgress();
                        listener.onError(new IOException("download failed (" + code + "): " + msg));
                    }
                })
                .request();
    }
}
