package com.xh.xhcore.common.http.strategy.xh.upload.bean;

/**
 * Stand-in for the maker's xhcore upload entry: one local file to upload.
 */
public class UploadFileEntity {
    private final String localPath;

    public UploadFileEntity(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }
}
