package com.xuehai.service.file;

import com.xh.xhcore.common.http.strategy.xh.download.XHDownloadOkHttpProxy;

/**
 * Stand-in for the maker's device file service callbacks.
 */
public final class FileServiceCallback {
    private FileServiceCallback() {
    }

    /** Result of a download through the file service. */
    public abstract static class Download {
        /** Before a download starts: whether it runs asynchronously, and its proxy when it has one. */
        public abstract void beforeStart(boolean isAsync, XHDownloadOkHttpProxy okHttpProxy);

        public abstract void success(String filePath);

        public abstract void failed(int errcode, String message);
    }
}
