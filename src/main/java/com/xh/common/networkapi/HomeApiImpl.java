/*
 * Implements the home-screen API by building user-specific REST paths and passing them to the GET,
 * POST and DELETE helpers inherited from BaseBrushApiImpl. Every method first checks that
 * UserManager holds a user; if it does not, the method returns without sending anything or calling
 * the listener. Every request carries the same code string "DA301011". Most methods hand the
 * caller's listener straight to the request, but the sync and collect-status methods wrap it: on
 * success they write server data into local tables through CollectionQuestionHelper or
 * OffLineQuestionHelper before forwarding the result, and collect-status changes are also posted
 * on the default EventBus.
 */
package com.xh.common.networkapi;

import com.xh.android.bean.RequestFailBean;
import com.xh.android.utils.Utils;
import com.xh.common.bean.EventMsg;
import com.xh.common.bean.KnowledgeChildBean;
import com.xh.common.databaseapi.helper.CollectionQuestionHelper;
import com.xh.common.databaseapi.helper.OffLineQuestionHelper;
import com.xh.common.databaseapi.table.CollectQuestion;
import com.xh.common.databaseapi.table.OffLineQuestion;
import com.xh.common.manager.UserManager;
import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.CollectEventMsg;
import com.xh.common.networkapi.request.OfflineQuestionReqBean;
import com.xh.common.networkapi.request.QuestionCollectRequest;
import com.xh.common.networkapi.response.CollectCategoryBean;
import com.xh.common.networkapi.response.CollectCreateRequest;
import com.xh.common.networkapi.response.CollectSubjectCheckResponse;
import com.xh.common.networkapi.response.OfflineQuestionListResponse;
import com.xh.common.networkapi.response.StudentStatisticsResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 首页相关接口
 */
public class HomeApiImpl extends BaseBrushApiImpl implements HomeApi {

    /**
     * Value of QuestionCollectRequest.getCollect() that updateCollectQuestionStatus treats as
     * un-collecting; any other value is handled as a collect and saved locally.
     */
    public static final int CANCEL_COLLECT = 2;

    /**
     * Returns the one shared instance. The holder class is loaded, and the instance built, only on
     * the first call, and JVM class initialisation makes that creation happen once.
     */
    public static HomeApiImpl getHomeApi() {
        return HomeApiImplHolder.instance;
    }

    private static class HomeApiImplHolder {
        private static HomeApiImpl instance = new HomeApiImpl();
    }

    /**
     * 获取收藏题目
     * 根据更新时间获取用户收集题目并更新到表
     */
    @Override
    public void getCollectQuestionByUpdateTime(AbstractOnApiListener<List<CollectQuestion>> listener) {
        // Without a logged-in user nothing is sent and the listener is never called, so callers
        // cannot count on a callback. The same guard opens every method in this class.
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            String path = String.format(Locale.getDefault(), "/api/v1/collect/student/%s/all/questions", myUserId);
            // The updateTime parameter comes from the newest row already in the local table. For
            // example, a local maximum of 5000 sends updateTime=5000, so this form resumes from
            // what is already stored.
            long maxUpdateTime = CollectionQuestionHelper.getMaxUpdateTime();
            HashMap<String, String> params = new HashMap<>();
            params.put("updateTime", String.valueOf(maxUpdateTime));
            getRequest("DA301011", path, params, new AbstractOnApiListener<List<CollectQuestion>>() {
                @Override
                public void onSuccess(List<CollectQuestion> collectQuestionsBy) {
                    if (!Utils.isListEmpty(collectQuestionsBy)) {
                        for (CollectQuestion collectQuestionBy : collectQuestionsBy) {
                            // Looks up the local row for the same subject and question. Copying
                            // its id onto the server record means insertOrUpdateList receives the
                            // existing local id for questions that are already stored.
                            CollectQuestion collectQuestion = CollectionQuestionHelper.getCollectQuestion(collectQuestionBy.getSubjectId(), collectQuestionBy.getQuestionId(), false);
                            if (collectQuestion != null) {
                                collectQuestionBy.setId(collectQuestion.getId());
                            }
                        }
                        // The list is written only when it is non-empty; an empty or null response
                        // leaves the table untouched but is still forwarded below.
                        CollectionQuestionHelper.insertOrUpdateList(collectQuestionsBy);
                    }
                    if (listener != null) {
                        // Forwards the server list itself, with local ids already merged in, after
                        // the database write has finished.
                        listener.success(collectQuestionsBy);
                    }
                }

                // On error no local write happens, and the failure reaches the caller unchanged.
                @Override
                public void onError(RequestFailBean error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    @Override
    public void getCollectQuestionByUpdateTime(AbstractOnApiListener<List<CollectQuestion>> listener, long updateTime) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            String path = String.format(Locale.getDefault(), "/api/v1/collect/student/%s/all/questions", myUserId);
            HashMap<String, String> params = new HashMap<>();
            params.put("updateTime", String.valueOf(updateTime));
            getRequest("DA301011", path, params, new AbstractOnApiListener<List<CollectQuestion>>() {
                @Override
                public void onSuccess(List<CollectQuestion> collectQuestionsBy) {
                    if (!Utils.isListEmpty(collectQuestionsBy)) {
                        for (CollectQuestion collectQuestionBy : collectQuestionsBy) {
                            CollectQuestion collectQuestion = CollectionQuestionHelper.getCollectQuestion(collectQuestionBy.getSubjectId(), collectQuestionBy.getQuestionId(), false);
                            if (collectQuestion != null) {
                                collectQuestionBy.setId(collectQuestion.getId());
                            }
                        }
                        CollectionQuestionHelper.insertOrUpdateList(collectQuestionsBy);
                    }
                    if (listener != null) {
                        listener.success(collectQuestionsBy);
                    }
                }

                @Override
                public void onError(RequestFailBean error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    /**
     * 获取首页统计数据
     */
    @Override
    public void getHomeStatistic(AbstractOnApiListener<StudentStatisticsResponse> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            // The user id fills both placeholders of the statistics path, and the response goes
            // straight to the caller's listener without touching local storage.
            getRequest("DA301011", String.format(Locale.getDefault(), "/api/v1/statistics/user/%s/student/%s/statistic", myUserId, myUserId), null, false, listener);
        }
    }

    /**
     * 查询题目分类列表
     */
    @Override
    public void getCategoryList(int subjectId, int sortType, AbstractOnApiListener<List<CollectCategoryBean>> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            // %s on an int gives its decimal text. For example, user u1 and subjectId 3 produce
            // /api/v1/category/student/u1/subject/3/collect/category/list.
            String path = String.format(Locale.getDefault(), "/api/v1/category/student/%s/subject/%s/collect/category/list", myUserId, subjectId);
            HashMap<String, String> map = new HashMap<>();
            // sortType is sent as a string query parameter and its value is not checked here.
            map.put("sortType", String.valueOf(sortType));
            getRequest("DA301011", path, map, listener);
        }
    }

    /**
     * 获取知识点列表
     */
    @Override
    public void getKnowledge(int subjectId, AbstractOnApiListener<List<KnowledgeChildBean>> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/question/users/%s/tags", myUserId);
            // Unlike the other methods, this map holds Object values, so subjectId and the fixed
            // tagType of 2 are passed as Integers rather than strings.
            HashMap<String, Object> params = new HashMap<>();
            params.put("subjectId", subjectId);
            params.put("tagType", 2);
            getRequest("DA301011", url, params, listener);
        }
    }

    /**
     * 创建分类
     */
    @Override
    public void createCategory(CollectCreateRequest collectCreateRequest, AbstractOnApiListener<CollectCategoryBean> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            // The request bean is sent as the POST body, and the created category goes to the
            // listener as-is; nothing is cached locally.
            postRequest("DA301011", String.format(Locale.getDefault(), "/api/v1/category/student/%s/collect/category/create", myUserId), collectCreateRequest, listener);
        }
    }

    /**
     * 更改题目分类
     */
    @Override
    public void updateCategory(CollectCreateRequest collectCreateRequest, AbstractOnApiListener<CollectCategoryBean> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            // Uses the same request type as createCategory but a different path; the code here
            // does not change the bean.
            postRequest("DA301011", String.format(Locale.getDefault(), "/api/v1/category/student/%s/collect/category/name/update", myUserId), collectCreateRequest, listener);
        }
    }

    /**
     * 删除分类及分类下所有题目
     */
    @Override
    public void deleteCategory(String primaryId, AbstractOnApiListener<String> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            String path = String.format(Locale.getDefault(), "/api/v1/category/student/%s/collect/category/delete", myUserId);
            HashMap<String, String> params = new HashMap<>();
            // The category is identified only by primaryId as a query parameter, and no local
            // table is changed by this method.
            params.put("primaryId", primaryId);
            deleteRequest("DA301011", path, params, listener);
        }
    }

    @Override
    public void updateCollectQuestionStatus(QuestionCollectRequest collectRequest, AbstractOnApiListener<Long> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            // The caller's listener is wrapped so that the local collect table and the EventBus
            // are updated before the caller learns of success.
            postRequest("DA301011", String.format(Locale.getDefault(), "/api/v1/collect/student/%s/question", myUserId), collectRequest, new AbstractOnApiListener<Long>() {
                @Override
                public void onSuccess(Long mCollectId) {
                    //取消收藏
                    if (collectRequest.getCollect() == CANCEL_COLLECT) {
                        // On cancel, the local row matching this subject, question and returned
                        // collect id is removed. EVENT_COLLECT_UPDATE is then posted with a null
                        // category and kind 3.
                        CollectionQuestionHelper.deleteCollectQuestion(collectRequest.getSubjectId(), collectRequest.getQuestionId(), mCollectId);
                        EventBus.getDefault().post(new EventMsg("EVENT_COLLECT_UPDATE", new CollectEventMsg(null, collectRequest.getQuestionId(), 3)));

                    } else {
                        //转换为本地收藏题目并保存
                        CollectQuestion collectQuestion = CollectionQuestionHelper.toCollectQuestion(collectRequest, mCollectId);
                        CollectionQuestionHelper.getCollectQuestionByUpdateTime(null, mCollectId);
                        CollectionQuestionHelper.insertOrReplace(collectQuestion);
                        // The event is posted only when the request names at least one category,
                        // and it carries just the first category id. For example, categories [7,
                        // 9] post 7 with kind 2.
                        if (collectRequest.getCategoryIdList().size() > 0) {
                            EventBus.getDefault().post(new EventMsg("EVENT_COLLECT_UPDATE", new CollectEventMsg(collectRequest.getCategoryIdList().get(0), collectRequest.getQuestionId(), 2)));
                        }
                    }
                    if (listener != null) {
                        // Called after the local write and the event post, so the caller's
                        // listener sees local state already updated.
                        listener.onSuccess(mCollectId);
                    }
                }

                // On failure neither the local table nor the EventBus is touched.
                @Override
                public void onError(RequestFailBean error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    /**
     * 学科检测
     */
    @Override
    public void subjectCheck(int subjectId, AbstractOnApiListener<CollectSubjectCheckResponse> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            String path = String.format(Locale.getDefault(), "/api/v1/collect/student/%s/subject/check", myUserId);
            HashMap<String, String> params = new HashMap<>();
            // subjectId goes in the query string rather than the path, unlike getCategoryList.
            params.put("subjectId", String.valueOf(subjectId));
            getRequest("DA301011", path, params, listener);
        }
    }

    /**
     * 学校信息当前学期中间时间
     */
    @Override
    public void getSemesterTime(int grade, AbstractOnApiListener<String> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String userId = UserManager.getInstance().getUserId();
            // grade travels as a query parameter, and the String result is passed on without
            // parsing.
            String path = String.format(Locale.getDefault(), "/api/v1/student/%s/semester/between/time", userId);
            HashMap<String, String> params = new HashMap<>();
            params.put("grade", String.valueOf(grade));
            getRequest("DA301011", path, params, listener);
        }
    }

    /**
     * 获取云端题本信息
     */
    @Override
    public void getOffLineQuestionByUpdateTime(AbstractOnApiListener<List<OffLineQuestion>> listener) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            String path = String.format(Locale.getDefault(), "/api/v1/collect/students/%s/offline/question/list", myUserId);
            // Offline sync resumes from the newest updateTime in the offline-question table, in
            // the same way as the collected-question sync.
            long maxUpdateTime = OffLineQuestionHelper.getMaxUpdateTime();
            HashMap<String, String> params = new HashMap<>();
            params.put("updateTime", String.valueOf(maxUpdateTime));
            getRequest("DA301011", path, params, new AbstractOnApiListener<OfflineQuestionListResponse>() {
                @Override
                public void onSuccess(OfflineQuestionListResponse resp) {
                    // The server wraps the list in OfflineQuestionListResponse, so the inner
                    // listener is typed to that wrapper and the list is unwrapped before storing
                    // and forwarding. Unlike collected questions, no local ids are merged before
                    // the write.
                    List<OffLineQuestion> offLineInfos = resp.getOffLineInfoDto();
                    if (!Utils.isListEmpty(offLineInfos)) {
                        OffLineQuestionHelper.insertOrUpdateList(offLineInfos);
                    }
                    if (listener != null) {
                        listener.success(offLineInfos);
                    }
                }

                @Override
                public void onError(RequestFailBean error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    @Override
    public void getOffLineQuestionByUpdateTime(AbstractOnApiListener<List<OffLineQuestion>> listener, long updateTime) {
        if (UserManager.getInstance().isNotEmpty()) {
            String myUserId = UserManager.getInstance().getUserId();
            String path = String.format(Locale.getDefault(), "/api/v1/collect/students/%s/offline/question/list", myUserId);
            HashMap<String, String> params = new HashMap<>();
            params.put("updateTime", String.valueOf(updateTime));
            getRequest("DA301011", path, params, new AbstractOnApiListener<OfflineQuestionListResponse>() {
                @Override
                public void onSuccess(OfflineQuestionListResponse resp) {
                    List<OffLineQuestion> offLineInfos = resp.getOffLineInfoDto();
                    if (!Utils.isListEmpty(offLineInfos)) {
                        OffLineQuestionHelper.insertOrUpdateList(offLineInfos);
                    }
                    if (listener != null) {
                        listener.success(offLineInfos);
                    }
                }

                @Override
                public void onError(RequestFailBean error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    /**
     * 收集题目
     */
    @Override
    public void collectOfflineQuestion(OfflineQuestionReqBean offlineQuestionReqBean, AbstractOnApiListener<String> listener) {
        // An inverted guard with an early return, with the same effect as the isNotEmpty blocks
        // above: no user means no request and no callback.
        if (UserManager.getInstance().isEmpty()) {
            return;
        }
        String myUserId = UserManager.getInstance().getUserId();
        // Posts the bean as the body to a v2 path; every other endpoint in this class uses v1.
        postRequest("DA301011", String.format(Locale.getDefault(), "/api/v2/collect/students/%s/offline/question", myUserId), offlineQuestionReqBean, listener);
    }

    /**
     * 获取用户等级
     */
    @Override
    public void getUserDegree(AbstractOnApiListener<String> listener) {
        if (UserManager.getInstance().isEmpty()) {
            return;
        }
        String userId = UserManager.getInstance().getUserId();
        // Passes null params, so the request has no query map and only the user id in the path
        // identifies it.
        getRequest("DA301011", String.format(Locale.getDefault(), "/api/v1/student/%s/sincerityDegree", userId), null, listener);
    }
}
