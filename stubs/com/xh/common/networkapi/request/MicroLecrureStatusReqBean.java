package com.xh.common.networkapi.request;

import java.util.Set;

/**
 * Stand-in for the shared module's micro-lecture status request body (the name's spelling is the
 * callers'): practice ids, user type and student id.
 */
public class MicroLecrureStatusReqBean {
    private final Set<String> practiceIds;
    private final int type;
    private final String studentId;

    public MicroLecrureStatusReqBean(Set<String> practiceIds, int type, String studentId) {
        this.practiceIds = practiceIds;
        this.type = type;
        this.studentId = studentId;
    }
}
