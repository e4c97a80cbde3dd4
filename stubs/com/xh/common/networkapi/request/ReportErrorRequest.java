package com.xh.common.networkapi.request;

/**
 * Stand-in for the shared module's question error report body; package name and user type are
 * set by CommonApiImpl before sending.
 */
public class ReportErrorRequest {
    private String packageName;
    private int userType;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
