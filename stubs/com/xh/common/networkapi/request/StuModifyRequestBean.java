package com.xh.common.networkapi.request;

import java.util.List;

/**
 * Stand-in for the shared module's request body that carries a student's question edits.
 */
public class StuModifyRequestBean {
    private final List<UpdateModifyBean> list;

    public StuModifyRequestBean(List<UpdateModifyBean> list) {
        this.list = list;
    }
}
