/*
 * Declares the accessors through which callers obtain the common, history-wrong-question,
 * question-answering and collection-category API objects.
 */
package com.xh.common.networkapi;

public interface NetworkApiFactory {

    /**
     * 通用
     */
    CommonApi getCommonApi();

    /**
     * 历史错题
     */
    HistoryWrongQuestionApi getHistoryWrongQuestionApi();

    /**
     * 做题相关
     */
    DoQuestionApi getDoQuestionApi();

    /**
     * 题目分类Api
     */
    CollectTypeApi getCollectTypeApi();
}
