package com.xuehai.service.box;

import com.xuehai.service.file.FileServiceCallback;
import com.xuehai.service.file.FileServiceStatus;

/**
 * Stand-in for the maker's "box" (a file cache service of the maker's device software). That
 * service does not exist here: every download reports failed(ERROR_UNAVAILABLE, ..) at once, so
 * callers fall back to a direct download.
 */
public class BoxServer {
    public static final int ERROR_UNAVAILABLE = -100;

    private static final BoxServer INSTANCE = new BoxServer();

    public static BoxServer getInstance() {
        return INSTANCE;
    }

    public void download(FileServiceStatus.DownRequest request, FileServiceCallback.Download callback) {
        if (callback != null) {
            callback.failed(ERROR_UNAVAILABLE, "box service unavailable");
        }
    }
}
