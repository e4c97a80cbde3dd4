/*
 * Declares the calls for updating a student's corrections on the server, batch-uploading
 * annotation files and fetching wrong-reason labels for one question, each reporting through an
 * AbstractOnApiListener.
 */
package com.xh.common.networkapi;

import com.xh.common.networkapi.listener.AbstractOnApiListener;
import com.xh.common.networkapi.request.UpdateModifyBean;
import com.xh.common.networkapi.response.WrongReasonResp;

import java.util.List;
import java.util.Map;

interface DetailUpdateApi {

    /**
     * 更新服务器上保存的学生批改
     */
    void updateStuModify(List<UpdateModifyBean> updateModifyBeanList, AbstractOnApiListener<String> listener);

    /**
     * 批量上传批注文件
     */
    void uploadAnnotationFiles(List<String> paths, AbstractOnApiListener<Map<String, String>> listener);

    /**
     * 获取错因
     */
    void getWrongReasonList(int subId, String questionId, AbstractOnApiListener<List<WrongReasonResp>> listener);

}
