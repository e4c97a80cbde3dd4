package com.xh.common.networkapi.response;

/**
 * Stand-in for the shared module's entry of a batch upload answer: remote url and md5 of one file.
 */
public class ZipUploadFilesRes {
    private String url;
    private String md5;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
