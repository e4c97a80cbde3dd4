package com.xh.common.networkapi.request;

/**
 * Stand-in for the shared module's collect-change event payload (posted on the EventBus): the
 * category, the question and the kind of change (2 collected, 3 un-collected).
 */
public class CollectEventMsg {
    private final String categoryId;
    private final String questionId;
    private final int type;

    public CollectEventMsg(String categoryId, String questionId, int type) {
        this.categoryId = categoryId;
        this.questionId = questionId;
        this.type = type;
    }
}
