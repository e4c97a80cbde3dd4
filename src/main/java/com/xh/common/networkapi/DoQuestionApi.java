/*
 * Declares one call that submits a question object, reporting a Boolean result.
 */
package com.xh.common.networkapi;

import com.xh.common.networkapi.listener.AbstractOnApiListener;

public interface DoQuestionApi {
    /**
     * 游戏化提交试题数据
     */
    void redoGameSubmit(Object question, AbstractOnApiListener<Boolean> listener);

}
