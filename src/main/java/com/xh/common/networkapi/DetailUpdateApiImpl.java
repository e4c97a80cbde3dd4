/*
 * Implements DetailUpdateApi. The correction update and the wrong-reason fetch check UserManager
 * for a user, put its id in the path and post through the inherited postRequest. Annotation upload
 * is handed to CommonApiImpl.batchUploadFile. When there is no user, the user-checked calls send
 * nothing and never call the listener.
 */
package com.xh.common.networkapi;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.android.utils.ToastUtils;
import com.xh.common.manager.UserManager;
import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.StuModifyRequestBean;
import com.xh.common.networkapi.request.UpdateModifyBean;
import com.xh.common.networkapi.response.WrongReasonResp;
import com.xh.xhcore.common.http.strategy.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetailUpdateApiImpl extends BaseBrushApiImpl implements DetailUpdateApi {

    @Override
    public void updateStuModify(List<UpdateModifyBean> updateModifyBeanList, AbstractOnApiListener<String> listener) {
        AppMethodBeat.i(70886);
        if (UserManager.getInstance().isNotEmpty()) {
            String studentId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/collect/student/%s/question/update", studentId);

            // A null or empty list is not sent: the user gets a short toast, an error is logged
            // and the listener is never called, so callers cannot rely on a callback here.
            if (updateModifyBeanList != null && !updateModifyBeanList.isEmpty()) {
                postRequest("DA301011", url, new StuModifyRequestBean(updateModifyBeanList), listener);
            } else {
                ToastUtils.showShort("\u4e0a\u4f20\u53c2\u6570\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u5b66\u6d77\u8001\u5e08");
                LogUtils.e("\u4e0a\u4f20\u5b66\u751f\u4fee\u6539\u65f6\uff0c\u53c2\u6570\u4e3a\u7a7a");
            }
        }
        AppMethodBeat.o(70886);
    }

    @Override
    public void uploadAnnotationFiles(List<String> paths, AbstractOnApiListener<Map<String, String>> listener) {

        AppMethodBeat.i(70889);
        // A new CommonApiImpl is made for each call. batchUploadFile makes no user check, so this
        // upload runs even with no user, and the path-to-url map and failure rules are those of
        // that method.
        CommonApiImpl commonApi = new CommonApiImpl();
        commonApi.batchUploadFile(paths, listener);
        AppMethodBeat.o(70889);
    }

    @Override
    public void getWrongReasonList(int subjectId, String questionId, AbstractOnApiListener<List<WrongReasonResp>> listener) {
        AppMethodBeat.i(70896);
        if (UserManager.getInstance().isNotEmpty()) {
            String studentId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/question/users/%s/wrong/label", studentId);
            // subjectId and questionId go in the query string as strings; this postRequest sends no body.
            HashMap<String, String> params = new HashMap<>();
            params.put("subjectId", String.valueOf(subjectId));
            params.put("questionId", questionId);
            postRequest("DA301011", url, params, listener);
        }
        AppMethodBeat.o(70896);
    }

}
