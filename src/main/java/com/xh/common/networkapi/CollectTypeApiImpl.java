/*
 * Sends the signed-in student's collected-question edits to the server: changing a question's
 * category and cancelling collected questions, each with a v1 or v2 path and a plain or blend
 * path. Every method follows one pattern. It returns at once when UserManager has no user;
 * otherwise it puts the user id into the path and hands the bean and listener to the inherited
 * postRequest. When no user is present nothing is sent and the listener is never called, so
 * callers must not wait on it.
 */
package com.xh.common.networkapi;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.common.manager.UserManager;
import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.AllCategoryUpdateRequest;
import com.xh.common.networkapi.request.CategoryUpdateRequest;
import com.xh.common.networkapi.request.DeleteCollectQuestionsReqBean;
import com.xh.common.networkapi.request.UpdateCollectTypeReqBean;

import java.util.Locale;

public class CollectTypeApiImpl extends BaseBrushApiImpl implements CollectTypeApi {
    @Override
    public void updateCollectType(UpdateCollectTypeReqBean updateCollectTypeReqBean, AbstractOnApiListener<String> listener) {
        AppMethodBeat.i(104888);
        if (UserManager.getInstance().isEmpty()) {
            // AppMethodBeat.o is called before each early return so that every i call with this id
            // is paired with an o, the same as on the normal path.
            AppMethodBeat.o(104888);
            return;
        }
        String studentId = UserManager.getInstance().getUserId();
        // This is the v1 category update path; updateCategoryType below posts to the v2 form of
        // the same path with a different request type.
        String url = String.format(Locale.getDefault(), "/api/v1/collect/students/%s/question/category/update", studentId);
        postRequest("DA301011", url, updateCollectTypeReqBean, listener);
        AppMethodBeat.o(104888);
    }

    @Override
    public void deleteCollectQuestions(final DeleteCollectQuestionsReqBean deleteCollectQuestionsReqBean, final AbstractOnApiListener<String> listener) {
        AppMethodBeat.i(104890);
        if (UserManager.getInstance().isEmpty()) {
            AppMethodBeat.o(104890);
            return;
        }
        String studentId = UserManager.getInstance().getUserId();
        // Uses the same request type as deleteCollectQuestionsBlend; only the path differs, and
        // the blend method adds a trailing blend segment.
        String url = String.format(Locale.getDefault(), "/api/v2/collect/students/%s/question/cancel", studentId);

        postRequest("DA301011", url, deleteCollectQuestionsReqBean, listener);
        AppMethodBeat.o(104890);
    }

    @Override
    public void deleteCollectQuestionsBlend(final DeleteCollectQuestionsReqBean deleteCollectQuestionsReqBean, final AbstractOnApiListener<String> listener) {
        AppMethodBeat.i(104892);
        if (UserManager.getInstance().isEmpty()) {
            AppMethodBeat.o(104892);
            return;
        }
        String studentId = UserManager.getInstance().getUserId();
        String url = String.format(Locale.getDefault(), "/api/v2/collect/students/%s/question/cancel/blend", studentId);

        postRequest("DA301011", url, deleteCollectQuestionsReqBean, listener);
        AppMethodBeat.o(104892);
    }

    @Override
    public void updateCategoryType(CategoryUpdateRequest request, AbstractOnApiListener<String> listener) {
        AppMethodBeat.i(104894);
        if (UserManager.getInstance().isEmpty()) {
            AppMethodBeat.o(104894);
            return;
        }
        String studentId = UserManager.getInstance().getUserId();
        String url = String.format(Locale.getDefault(), "/api/v2/collect/students/%s/question/category/update", studentId);
        postRequest("DA301011", url, request, listener);
        AppMethodBeat.o(104894);
    }

    @Override
    public void updateCategoryTypeAll(AllCategoryUpdateRequest request, AbstractOnApiListener<String> listener) {
        AppMethodBeat.i(104897);
        if (UserManager.getInstance().isEmpty()) {
            AppMethodBeat.o(104897);
            return;
        }
        String studentId = UserManager.getInstance().getUserId();
        // Posts to the blend form of the v2 category update path, paired with the
        // AllCategoryUpdateRequest body.
        String url = String.format(Locale.getDefault(), "/api/v2/collect/students/%s/question/category/update/blend", studentId);
        postRequest("DA301011", url, request, listener);
        AppMethodBeat.o(104897);
    }
}
