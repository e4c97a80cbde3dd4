package com.xuehai.service.file;

/**
 * Stand-in for the maker's device file service request types.
 */
public final class FileServiceStatus {
    private FileServiceStatus() {
    }

    /** A download: remote URL and local save path. */
    public static class DownRequest {
        private final String url;
        private final String savePath;

        public DownRequest(String url, String savePath) {
            this.url = url;
            this.savePath = savePath;
        }
    }
}
