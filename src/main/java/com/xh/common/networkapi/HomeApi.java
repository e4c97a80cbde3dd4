/*
 * Declares the home-screen network operations, each of which reports its outcome through an
 * AbstractOnApiListener instead of a return value. The offline-question fetch and the
 * collected-question fetch each come as a pair of overloads: one form takes no time and the other
 * takes an explicit updateTime, so a caller can either let the implementation choose the starting
 * point or supply one. Category methods create, rename and delete collection categories, and the
 * rest fetch statistics, knowledge tags, semester time and the user degree.
 */
package com.xh.common.networkapi;

import com.xh.common.bean.KnowledgeChildBean;
import com.xh.common.databaseapi.table.CollectQuestion;
import com.xh.common.databaseapi.table.OffLineQuestion;
import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.OfflineQuestionReqBean;
import com.xh.common.networkapi.request.QuestionCollectRequest;
import com.xh.common.networkapi.response.CollectCategoryBean;
import com.xh.common.networkapi.response.CollectCreateRequest;
import com.xh.common.networkapi.response.CollectSubjectCheckResponse;
import com.xh.common.networkapi.response.StudentStatisticsResponse;

import java.util.List;

/**
 * Implemented by HomeApiImpl, whose shared instance is obtained through HomeApiImpl.getHomeApi().
 */
public interface HomeApi {


    /**
     * 更新题目收藏状态
     */
    void updateCollectQuestionStatus(QuestionCollectRequest collectRequest, AbstractOnApiListener<Long> listener);

    /**
     * The subject id is an int here; the implementation sends it as a string query parameter, not
     * as part of the path.
     */
    void subjectCheck(int subjectId, AbstractOnApiListener<CollectSubjectCheckResponse> listener);

    /**
     * The result arrives as a raw String, so callers must interpret it themselves.
     */
    void getSemesterTime(int grade, AbstractOnApiListener<String> listener);

    /**
     * 获取云端题本信息
     */
    void getOffLineQuestionByUpdateTime(AbstractOnApiListener<List<OffLineQuestion>> listener);

    /**
     * Overload that takes the updateTime from the caller instead of the newest value already in
     * the local table, which the one-argument form uses.
     */
    void getOffLineQuestionByUpdateTime(AbstractOnApiListener<List<OffLineQuestion>> listener, long updateTime);

    /**
     * 收集题本题目
     */
    void collectOfflineQuestion(OfflineQuestionReqBean bean, AbstractOnApiListener<String> listener);

    /**
     * 获得用户等级
     */
    void getUserDegree(AbstractOnApiListener<String> listener);

    /**
     * 获取收藏题目
     */
    void getCollectQuestionByUpdateTime(AbstractOnApiListener<List<CollectQuestion>> listener);

    /**
     * 获取最新的收集题目
     */
    void getCollectQuestionByUpdateTime(AbstractOnApiListener<List<CollectQuestion>> listener, long updateTime);

    /**
     * 获取首页统计数据
     */
    void getHomeStatistic(AbstractOnApiListener<StudentStatisticsResponse> listener);


    /**
     * 查询题目分类列表
     */
    void getCategoryList(int subjectId, int sortType, AbstractOnApiListener<List<CollectCategoryBean>> listener);

    /**
     * 获取知识点列表
     */
    void getKnowledge(int subjectId, AbstractOnApiListener<List<KnowledgeChildBean>> listener);

    /**
     * 创建题目分类
     */
    void createCategory(CollectCreateRequest collectCreateRequest, AbstractOnApiListener<CollectCategoryBean> listener);

    /**
     * 更改题目分类
     */
    void updateCategory(CollectCreateRequest collectCreateRequest, AbstractOnApiListener<CollectCategoryBean> listener);

    /**
     * 删除分类及分类下所有题目
     */
    void deleteCategory(String primaryId, AbstractOnApiListener<String> listener);

}
