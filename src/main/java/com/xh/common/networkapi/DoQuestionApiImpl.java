/*
 * Posts the given question object as the body to the user's redo submit path through the inherited
 * postRequest; with no user in UserManager nothing is sent and the listener is never called.
 */
package com.xh.common.networkapi;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.common.manager.UserManager;
import com.xh.common.networkapi.listener.AbstractOnApiListener;

import java.util.Locale;

public class DoQuestionApiImpl extends BaseBrushApiImpl implements DoQuestionApi {
    @Override
    public void redoGameSubmit(Object question,AbstractOnApiListener<Boolean> listener) {
        AppMethodBeat.i(89237);
        if (UserManager.getInstance().isNotEmpty()){
            String studentId = UserManager.getInstance().getUserId();
            String url = String.format(Locale.getDefault(), "/api/v1/game/students/%s/redo/submit", studentId);
            postRequest("DA301011", url, question, listener);
        }
    AppMethodBeat.o(89237);
    }

}
