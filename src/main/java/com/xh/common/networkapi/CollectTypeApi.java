/*
 * Declares operations on collected questions. They change the collect type, change the category
 * type for one item or for all, and delete collected questions. Each operation reports a String
 * result to a listener.
 */
package com.xh.common.networkapi;

import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.AllCategoryUpdateRequest;
import com.xh.common.networkapi.request.CategoryUpdateRequest;
import com.xh.common.networkapi.request.DeleteCollectQuestionsReqBean;
import com.xh.common.networkapi.request.UpdateCollectTypeReqBean;

public interface CollectTypeApi {
    void updateCollectType(UpdateCollectTypeReqBean reqBean, AbstractOnApiListener<String> listener);

    void updateCategoryType(CategoryUpdateRequest request, AbstractOnApiListener<String> callback);

    void updateCategoryTypeAll(AllCategoryUpdateRequest request, AbstractOnApiListener<String> callback);

    /**
     * Both delete methods take the same request bean, so which of the two is called decides the
     * deletion path.
     */
    void deleteCollectQuestions(DeleteCollectQuestionsReqBean reqBean,AbstractOnApiListener<String> listener);

    void deleteCollectQuestionsBlend(DeleteCollectQuestionsReqBean reqBean,AbstractOnApiListener<String> listener);
}
