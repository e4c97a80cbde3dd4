package com.xh.android.bean;

/**
 * What a failed request leaves behind: the error code, the server's business error text (JSON),
 * the tip text for the user, a message set by the app itself, and extra data for tip dialogs.
 */
public class RequestFailBean {

    private int errorCode;
    private String businessErrorMsg;
    private String tipInfo;
    private String customMsg;
    private String appendInfo;
    private String uploadInfo;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getBusinessErrorMsg() {
        return businessErrorMsg;
    }

    public void setBusinessErrorMsg(String businessErrorMsg) {
        this.businessErrorMsg = businessErrorMsg;
    }

    public String getTipInfo() {
        return tipInfo;
    }

    public void setTipInfo(String tipInfo) {
        this.tipInfo = tipInfo;
    }

    public String getCustomMsg() {
        return customMsg;
    }

    public void setCustomMsg(String customMsg) {
        this.customMsg = customMsg;
    }

    public String getAppendInfo() {
        return appendInfo;
    }

    public void setAppendInfo(String appendInfo) {
        this.appendInfo = appendInfo;
    }

    public String getUploadInfo() {
        return uploadInfo;
    }

    public void setUploadInfo(String uploadInfo) {
        this.uploadInfo = uploadInfo;
    }

    @Override
    public String toString() {
        return "RequestFailBean{errorCode=" + errorCode
                + ", businessErrorMsg='" + businessErrorMsg + '\''
                + ", tipInfo='" + tipInfo + '\''
                + ", customMsg='" + customMsg + '\''
                + ", appendInfo='" + appendInfo + '\''
                + ", uploadInfo='" + uploadInfo + '\''
                + '}';
    }
}
