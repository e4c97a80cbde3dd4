/*
 * Implements the general student network calls: config, dictionaries, micro-lectures, question
 * content, user info, error reports, wrong-reason submits, question recommendations and file
 * uploads. Most methods share one shape. If the inherited checkUserNotEmpty() passes, they build a
 * path holding the user id, fill a params map or request bean, and pass it with the listener to
 * the inherited getRequest or postRequest; otherwise nothing is sent and the listener is not
 * called. The upload methods skip the user check and go to a fixed file-server url.
 * batchUploadFile wraps the caller's listener, parses the server's JSON array itself and pairs the
 * returned urls with the local paths by position, using isUploadSuccess as the gate.
 */
package com.xh.common.networkapi;

import android.text.TextUtils;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.android.bean.RequestFailBean;
import com.xh.common.databaseapi.table.DictionaryBean;
import com.xh.common.databaseapi.table.QuestionContent;
import com.xh.common.databaseapi.table.UserInfoBean;
import com.xh.common.lecture.MicroLectureBean;
import com.xh.common.manager.UserManager;
import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.MicroLecrureStatusReqBean;
import com.xh.common.networkapi.request.MicroLectureRequest;
import com.xh.common.networkapi.request.QuestionInfoRequest;
import com.xh.common.networkapi.request.ReportErrorRequest;
import com.xh.common.networkapi.response.AllQuestionList;
import com.xh.common.networkapi.response.ConfigResponse;
import com.xh.common.networkapi.response.QuestionControlData;
import com.xh.common.networkapi.response.ReasonRequest;
import com.xh.common.networkapi.response.RecommendResponse;
import com.xh.common.networkapi.response.UploadResBean;
import com.xh.common.networkapi.response.ZipUploadFilesRes;
import com.xh.common.utils.FileUtils;
import com.xh.xhcore.common.base.XhBaseApplication;
import com.xh.xhcore.common.http.strategy.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传业务逻辑实现类
 */
public class CommonApiImpl extends BaseBrushApiImpl implements CommonApi {

    @Override
    public void getConfigInfo(AbstractOnApiListener<ConfigResponse> listener) {
        AppMethodBeat.i(95918);
        // checkUserNotEmpty() and getUserId() come from the base class; when the check fails, the
        // method only closes its trace bracket.
        if (checkUserNotEmpty()) {
            String url = String.format(Locale.getDefault(), "/api/v1/config/student/%s/config/info", getUserId());
            Map<String, String> params = new HashMap<>();
            params.put("schoolId", String.valueOf(UserManager.getInstance().getSchoolId()));
            getRequest("DA301011", url, params, listener);
        }
        AppMethodBeat.o(95918);
    }

    @Override
    public void getDictionaries(AbstractOnApiListener<List<DictionaryBean>> listener) {
        AppMethodBeat.i(95923);
        if (checkUserNotEmpty()) {
            String url = String.format(Locale.getDefault(), "/api/v1/config/%s/dictionaries", getUserId());
            Map<String, String> params = new HashMap<>();
            params.put("schoolId", String.valueOf(UserManager.getInstance().getSchoolId()));
            getRequest("DA301011", url, params, listener);
        }
        AppMethodBeat.o(95923);
    }

    @Override
    public void getLecturesList(MicroLectureRequest request, AbstractOnApiListener<List<MicroLectureBean>> listener) {
        AppMethodBeat.i(95925);
        if (checkUserNotEmpty()) {
            String url = String.format(Locale.getDefault(), "/api/v1/lecture/user/%s/info", getUserId());
            // Writes the user type into the caller's request object before sending, so the passed
            // request is changed even by this read call.
            request.setType(UserManager.getInstance().getUserType());
            getRequest("DA301011", url, request, listener);
        }
        AppMethodBeat.o(95925);
    }

    @Override
    public void downloadLectureFile(String fileUrl, String filePath, AbstractOnApiListener<String> listener) {
        AppMethodBeat.i(95926);
        // There is no user check here, unlike the calls around it; the work is left entirely to
        // the inherited downloadFileRequestWithBox.
        downloadFileRequestWithBox(fileUrl, filePath, listener);
        AppMethodBeat.o(95926);
    }


    @Override
    public void getQuestionIdsOfMicroLecture(Set<String> practiceIds, AbstractOnApiListener<List<String>> listener) {
        AppMethodBeat.i(95929);
        if (checkUserNotEmpty()) {
            String studentId = UserManager.getInstance().getUserId();
            int type = UserManager.getInstance().getUserType();
            String url = String.format(Locale.getDefault(), "/api/v1/lecture/users/%s/exist", studentId);
            // The body bundles the practice ids with the user type and the same student id that is
            // in the path.
            postRequest("DA301011", url, new MicroLecrureStatusReqBean(practiceIds, type, studentId), listener);
        }
        AppMethodBeat.o(95929);
    }

    @Override
    public void getQuestionContent(QuestionInfoRequest requestBean, AbstractOnApiListener<List<QuestionContent>> listener) {
        AppMethodBeat.i(95931);
        if (checkUserNotEmpty()) {
            String studentId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/question/user/%s/content", studentId);
            postRequest("DA301011", url, requestBean, listener);
        }
        AppMethodBeat.o(95931);
    }

    @Override
    public void getUserInfo(AbstractOnApiListener<UserInfoBean> listener) {
        AppMethodBeat.i(95934);
        if (checkUserNotEmpty()) {
            String studentId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/config/student/%s/info", studentId);
            Map<String, String> params = new HashMap<>();
            params.put("studentName", UserManager.getInstance().getUserName());
            getRequest("DA301011", url, params, listener);
        }
        AppMethodBeat.o(95934);
    }

    @Override
    public void reportError(ReportErrorRequest bean, AbstractOnApiListener<Boolean> listener) {
        AppMethodBeat.i(95936);
        if (checkUserNotEmpty()) {
            String studentId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/question/user/%s/report/error", studentId);
            // Package name and user type are written into the caller's bean, so the bean passed in
            // is changed before it is posted.
            bean.setPackageName(XhBaseApplication.sPackageName);
            bean.setUserType(UserManager.getInstance().getUserType());
            postRequest("DA301011", url, bean, listener);
        }
        AppMethodBeat.o(95936);
    }

    @Override
    public void uploadFile(String filePath, AbstractOnApiListener<String> listener) {
        AppMethodBeat.i(95938);
        String url = "https://fileserver.example/XHFileServer/file/upload/CA106004";
        // Single-file asynchronous upload with no user check; the result reaches the listener as a
        // string.
        postFileRequest(url, filePath, listener);
        AppMethodBeat.o(95938);
    }

    @Override
    public UploadResBean uploadFileSync(String filePath, String fileName) {
        AppMethodBeat.i(95941);
        String url = "https://fileserver.example/XHFileServer/file/upload/CA106004";
        // A null listener is passed and the UploadResBean returned by postFileRequest is handed
        // straight back, so the caller gets its result from the return value rather than from a
        // callback.
        UploadResBean bean = postFileRequest(url, filePath, fileName, false, null);
        AppMethodBeat.o(95941);
        return bean;
    }

    @Override
    public UploadResBean uploadFile(String filePath, String fileName, boolean iszip, AbstractOnApiListener<UploadResBean> listener) {
        AppMethodBeat.i(95942);
        String url = "https://fileserver.example/XHFileServer/file/upload/CA106004";
        // Unlike the other uploadFile overload, this one passes iszip through, and it both returns
        // the UploadResBean and gives the listener to postFileRequest.
        UploadResBean bean = postFileRequest(url, filePath, fileName, iszip, listener);
        AppMethodBeat.o(95942);
        return bean;
    }

    @Override
    public UploadResBean uploadFileSync(String filePath) {
        AppMethodBeat.i(95945);
        // Delegates with an empty file name, so this call opens its own trace bracket and the
        // two-argument overload then opens another inside it.
        UploadResBean bean = uploadFileSync(filePath, "");
        AppMethodBeat.o(95945);
        return bean;
    }

    @Override
    public void batchUploadFile(List<String> filePath, AbstractOnApiListener<Map<String, String>> listener) {
        AppMethodBeat.i(95947);
        String url = "https://fileserver.example/XHFileServer/file/zip/upload/CA201001";

        // The caller's listener is not given to postFileRequest; this wrapper receives the raw
        // response string and decides between onSuccess and onError from it.
        postFileRequest(url, filePath, new AbstractOnApiListener<String>() {
            @Override
            public void onSuccess(String entity) {
                AppMethodBeat.i(105184);
                // uploadSuccess starts true and is cleared by every failure branch below. The
                // message starts as the parse-failure text, so any exception path that does not
                // set its own message reports that one.
                boolean uploadSuccess = true;
                String uploadFailMessage = "\u6587\u4ef6\u670d\u52a1\uff1a\u8fd4\u56de\u5185\u5bb9\u89e3\u6790\u5931\u8d25\uff01";
                Map<String, String> uploadSuccessData = new HashMap<>();
                // An empty or null response body counts as a failure with its own message, before
                // any parsing is tried.
                if (TextUtils.isEmpty(entity)) {
                    uploadFailMessage = "\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25!\uff08\u65e0\u8fd4\u56de\u5185\u5bb9\uff09";
                    uploadSuccess = false;
                } else {
                    try {
                        // The body must be a JSON array of objects; a non-array body or a
                        // non-object element throws JSONException, which is caught below.
                        JSONArray arrayJson = new JSONArray(entity);
                        List<ZipUploadFilesRes> uploadedFiles = new ArrayList<>();
                        for (int i = 0; i < arrayJson.length(); i++) {
                            JSONObject jsonObject = arrayJson.getJSONObject(i);
                            ZipUploadFilesRes bean = new ZipUploadFilesRes();
                            // optString returns an empty string for a missing key, so an entry
                            // without a url fails the emptiness check in isUploadSuccess instead
                            // of throwing.
                            bean.setUrl(jsonObject.optString("url"));
                            bean.setMd5(jsonObject.optString("md5"));
                            uploadedFiles.add(bean);
                        }
                        try {
                            // The count check in isUploadSuccess is what makes the uploadedFiles.get(i) below
                            // safe.
                            if (isUploadSuccess(filePath, uploadedFiles)) {
                                // Pairs by position: with paths [a, b] and a response of two
                                // objects with urls u0 and u1, the map becomes {a: u0, b: u1}. If
                                // the same path appears twice, the later url overwrites the
                                // earlier entry, so the map can hold fewer entries than there were
                                // paths.
                                int length = filePath.size();
                                for (int i = 0; i < length; i++) {
                                    String path = filePath.get(i);
                                    ZipUploadFilesRes zipUploadFilesRes = uploadedFiles.get(i);
                                    uploadSuccessData.put(path, zipUploadFilesRes.getUrl());
                                }
                            } else {
                                // This branch covers a count mismatch, an empty path list, an
                                // empty path, or an entry whose url is empty or rejected by
                                // FileUtils.checkIsUrl.
                                uploadSuccess = false;
                                uploadFailMessage = "\u6587\u4ef6\u670d\u52a1\uff1a\u8fd4\u56de\u5185\u5bb9\u4e0e\u4e0a\u4f20\u7684\u6587\u4ef6\u4e0d\u5339\u914d\uff01";
                            }
                        } catch (IllegalStateException e) {
                            uploadSuccess = false;
                            LogUtils.e("\u6279\u91cf\u4e0a\u4f20\u89e3\u6790JSON\u5931\u8d25--> " + entity + ",e--->" + e.toString());
                        }
                    } catch (JSONException e) {
                        uploadSuccess = false;
                        LogUtils.e("\u6279\u91cf\u4e0a\u4f20\u89e3\u6790JSON\u5931\u8d25--> " + entity + ",e--->" + e.toString());
                    } catch (Exception e) {
                        uploadSuccess = false;
                        LogUtils.e("\u6279\u91cf\u4e0a\u4f20\u89e3\u6790JSON\u5931\u8d25--> " + entity + ",e--->" + e.toString());
                    }
                }

                // Exactly one of onSuccess or onError reaches the caller's listener for each
                // response; a failure carries a fresh RequestFailBean whose tip info is the chosen
                // message.
                if (uploadSuccess) {
                    listener.onSuccess(uploadSuccessData);
                } else {
                    RequestFailBean bean = new RequestFailBean();
                    bean.setTipInfo(uploadFailMessage);
                    listener.onError(bean);
                }
                AppMethodBeat.o(105184);
            }

            @Override
            public void onError(RequestFailBean bean) {
                AppMethodBeat.i(105187);
                // Transport or server failures are logged and forwarded unchanged, so the caller
                // sees the same RequestFailBean that postFileRequest produced.
                LogUtils.d("upload", "bean.msg--->" + bean.getBusinessErrorMsg() + ",bean,tipInfo--" + bean.getTipInfo() + ",bean-->" + bean.toString());
                listener.onError(bean);
                AppMethodBeat.o(105187);
            }
        });
        AppMethodBeat.o(95947);
    }

    /**
     * 判断上传成功的文件与返回内容是否匹配
     */
    private boolean isUploadSuccess(List<String> path, List<ZipUploadFilesRes> resBean) {
        // Returns true only when both lists are non-null, the path list is non-empty, their sizes
        // are equal, no path is empty, and every returned url is non-empty and accepted by
        // FileUtils.checkIsUrl. Example: two paths with three returned entries fail at the size
        // check before any element is examined.
        AppMethodBeat.i(95951);
        //当返回内容或上传的内容有空，直接认为上传失败
        if (path == null || resBean == null || path.size() == 0 || path.size() != resBean.size()) {
            AppMethodBeat.o(95951);
            return false;
        }
        //判断上传的文件中，是否有空路径
        for (String p : path) {
            if (TextUtils.isEmpty(p)) {
                AppMethodBeat.o(95951);
                return false;
            }
        }
        //判断返回内容中，是否有空路径或非url
        for (ZipUploadFilesRes res : resBean) {
            // TextUtils.isEmpty runs first, so checkIsUrl is reached only for a non-empty url.
            if (TextUtils.isEmpty(res.getUrl()) || !FileUtils.checkIsUrl(res.getUrl())) {
                AppMethodBeat.o(95951);
                return false;
            }
        }

        AppMethodBeat.o(95951);
        return true;
    }

    @Override
    public void getQuesitonControlData(int subjectId, AbstractOnApiListener<QuestionControlData> listener) {
        AppMethodBeat.i(95953);
        if (checkUserNotEmpty()) {
            String userId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/collect/student/%s/questions/check", userId);
            // The capacity is 1 because the map holds only subjectId.
            Map<String, String> params = new HashMap<>(1);
            params.put("subjectId", String.valueOf(subjectId));
            getRequest("DA301011", url, params, listener);
        }
        AppMethodBeat.o(95953);
    }

    @Override
    public void getAllQuestions(Object requestModel, AbstractOnApiListener<AllQuestionList> listener) {
        AppMethodBeat.i(95955);
        if (checkUserNotEmpty()) {
            String userId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/collect/student/%s/questions/offline/online", userId);
            postRequest("DA301011", url, requestModel, listener);
        }
        AppMethodBeat.o(95955);
    }

    @Override
    public void reasonSubmit(int optionId, ReasonRequest reqBean, AbstractOnApiListener<Boolean> listener) {
        AppMethodBeat.i(95957);
        if (checkUserNotEmpty()) {
            String userId = UserManager.getInstance().getUserId();
            // optionId is an int formatted with %s, which yields its decimal text; for example, 12
            // gives .../option/12/reason.
            String url = String.format(Locale.getDefault(),
                    "/api/v1/question/users/%s/option/%s/reason", userId, optionId);
            postRequest("DA301011", url, reqBean, listener);
        }
        AppMethodBeat.o(95957);
    }

    @Override
    public void recommend(int right , String questionId, AbstractOnApiListener<RecommendResponse> listener) {
        AppMethodBeat.i(95961);
        if (checkUserNotEmpty()) {
            String userId = UserManager.getInstance().getUserId();
            // Uses the same path as recommendV2, and both put the same two parameters; only the
            // order of the put calls differs, which a HashMap does not keep.
            String url = String.format(Locale.getDefault(), "/api/v1/question/users/%s/recommend", userId);
            Map<String, String> params = new HashMap<>();
            params.put("questionId", questionId);
            params.put("right", String.valueOf(right));
            postRequest("DA301011", url, params, listener);
        }
        AppMethodBeat.o(95961);
    }

    @Override
    public void recommendV2(int right , String questionId, AbstractOnApiListener<RecommendResponse> listener) {
        AppMethodBeat.i(95964);
        if (checkUserNotEmpty()) {
            String userId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/question/users/%s/recommend", userId);
            Map<String, String> params = new HashMap<>();
            params.put("right", String.valueOf(right));
            params.put("questionId", questionId);
            postRequest("DA301011", url, params, listener);
        }
        AppMethodBeat.o(95964);
    }
}
