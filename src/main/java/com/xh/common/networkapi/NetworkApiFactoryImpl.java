/*
 * Provides the single NetworkApiFactory, created lazily through a holder class, and hands out one
 * implementation object per API type. Each getter builds its implementation on its first call and
 * stores it in a package-visible field, so later calls return that same object. The fields start
 * null and are set only in their matching getter. The constructor is private, so getInstance is
 * the way to reach the factory.
 */
package com.xh.common.networkapi;

public class NetworkApiFactoryImpl implements NetworkApiFactory {

    public static NetworkApiFactory getInstance() {
        return NetworkApiFactoryImplHolder.instance;
    }

    private static class NetworkApiFactoryImplHolder {
        private static NetworkApiFactoryImpl instance = new NetworkApiFactoryImpl();
    }

    private NetworkApiFactoryImpl() {
    }

    /**
     * 通用
     */
    CommonApi commonApi;

    @Override
    public CommonApi getCommonApi() {
        // The null check gives lazy creation: CommonApiImpl is constructed only on the first call,
        // and the other getters follow the same pattern.
        if(commonApi == null){
            commonApi = new CommonApiImpl();
        }
        return commonApi;
    }

    /**
     * 历史错题
     */
    HistoryWrongQuestionApi historyWrongQuestionApi;

    @Override
    public HistoryWrongQuestionApi getHistoryWrongQuestionApi() {
        if(historyWrongQuestionApi == null){
            historyWrongQuestionApi = new HistoryWrongQuestionApiImpl();
        }
        return historyWrongQuestionApi;
    }

    /**
     * 做题相关
     */
    DoQuestionApi doQuestionApi;

    @Override
    public DoQuestionApi getDoQuestionApi() {
        if(doQuestionApi == null){
            doQuestionApi = new DoQuestionApiImpl();
        }
        return doQuestionApi;
    }

    /**
     * 题目分类Api
     */
    CollectTypeApi collectTypeApi;

    @Override
    public CollectTypeApi getCollectTypeApi() {
        if(collectTypeApi == null){
            collectTypeApi = new CollectTypeApiImpl();
        }
        return collectTypeApi;
    }
}
