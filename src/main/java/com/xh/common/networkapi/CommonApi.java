package com.xh.common.networkapi;

import com.xh.common.databaseapi.table.DictionaryBean;
import com.xh.common.databaseapi.table.QuestionContent;
import com.xh.common.databaseapi.table.UserInfoBean;
import com.xh.common.lecture.MicroLectureBean;
import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.MicroLectureRequest;
import com.xh.common.networkapi.request.QuestionInfoRequest;
import com.xh.common.networkapi.request.ReportErrorRequest;
import com.xh.common.networkapi.response.AllQuestionList;
import com.xh.common.networkapi.response.ConfigResponse;
import com.xh.common.networkapi.response.QuestionControlData;
import com.xh.common.networkapi.response.ReasonRequest;
import com.xh.common.networkapi.response.RecommendResponse;
import com.xh.common.networkapi.response.UploadResBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Methods that put the user id into their path send nothing and never call the listener when
 * checkUserNotEmpty() fails. downloadLectureFile and the upload methods make no such check.
 * uploadFileSync(filePath) is the same as uploadFileSync(filePath, "") with an empty file name.
 * batchUploadFile reports success only when the server returns one url per local path. It then
 * delivers a map from each local path to its url. recommend and recommendV2 post to the same path.
 */
public interface CommonApi {

    /**
     * 请求配置信息
     */
    void getConfigInfo(AbstractOnApiListener<ConfigResponse> listener);

    /**
     * 获取字典
     */
    void getDictionaries(AbstractOnApiListener<List<DictionaryBean>> listener);

    /**
     * 获取微课列表
     */
    void getLecturesList(MicroLectureRequest request, AbstractOnApiListener<List<MicroLectureBean>> listener);

    /**
     * 下载课件文件
     */
    void downloadLectureFile(String fileUrl, String filePath, AbstractOnApiListener<String> listener);

    /**
     * 判断某些练习是否有微课
     *
     * @param practiceIds 某些练习id
     * @param listener    监听返回
     */
    void getQuestionIdsOfMicroLecture(Set<String> practiceIds, AbstractOnApiListener<List<String>> listener);

    /**
     * 试题接口，根据试题id获取试题
     *
     * @param requestBean 请求参数
     * @param listener    监听返回
     */
    void getQuestionContent(QuestionInfoRequest requestBean, AbstractOnApiListener<List<QuestionContent>> listener);

    /**
     * 用户信息查询
     */
    void getUserInfo(AbstractOnApiListener<UserInfoBean> listener);


    /**
     * 题目纠错
     *
     * @param bean     纠错请求参数
     */
    void reportError(ReportErrorRequest bean, AbstractOnApiListener<Boolean> listener);

    /**
     * 实时上传单文件接口,可用于截图之类的操作
     *
     * @param filePath 文件本地路径
     * @param listener 监听
     */
    void uploadFile(String filePath, AbstractOnApiListener<String> listener);

    /**
     * 同步上传单文件接口
     *
     * @param filePath 文件本地路径
     */
    UploadResBean uploadFileSync(String filePath, String fileName);


    /**
     * 实时上传单文件接口,可用于截图之类的操作
     *
     * @param filePath 文件本地路径
     * @param listener 监听
     */
    UploadResBean uploadFile(String filePath, String fileName, boolean iszip, AbstractOnApiListener<UploadResBean> listener);

    /**
     * 同步上传单文件接口
     *
     * @param filePath 文件本地路径
     */
    UploadResBean uploadFileSync(String filePath);

    /**
     * 批量上传文件接口。
     *
     * @param filePath 文件本地路径
     * @param listener 监听
     */
    void batchUploadFile(List<String> filePath, AbstractOnApiListener<Map<String, String>> listener);


    /**
     * 获取控制数据
     */
    void getQuesitonControlData(int subjectId, AbstractOnApiListener<QuestionControlData> listener);


    /**
     * 离线包，获取所有试题
     */
    void getAllQuestions(Object requestModel, AbstractOnApiListener<AllQuestionList> listener);

    /**
     * 提交错因接口
     */
    void reasonSubmit(int optionId, ReasonRequest reqBean, AbstractOnApiListener<Boolean> listener);


    /**
     * 推题接口
     */
    void recommend(int right ,String questionId, AbstractOnApiListener<RecommendResponse> listener);

    /**
     * 推题接口
     */
    void recommendV2(int right ,String questionId, AbstractOnApiListener<RecommendResponse> listener);


}
