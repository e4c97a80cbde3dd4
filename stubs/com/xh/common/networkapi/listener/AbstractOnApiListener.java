package com.xh.common.networkapi.listener;

import com.google.gson.JsonObject;
import com.xh.android.bean.RequestFailBean;
import com.xh.xhcore.common.http.XHRequestCallBack;

/**
 * Stand-in for the shared module's API listener: an xhcore HTTP callback whose result arrives in
 * onSuccess (parsed into T, see XHRequestOkHttpProxy) and whose failure arrives in onError as a
 * RequestFailBean:
 * <ul>
 *   <li>errorCode: the "code" of the server's error JSON (else the HTTP status), or a negative
 *       transport code (XHRequestCallBack.ERROR_*);</li>
 *   <li>businessErrorMsg: the server's error JSON {"code":..,"msg":".."} (built the same way when
 *       there was no answer);</li>
 *   <li>tipInfo: the message, only when no answer came from the server (network failure, bad
 *       request, or a failure handed to failed(code, msg)).</li>
 * </ul>
 */
public abstract class AbstractOnApiListener<T> extends XHRequestCallBack.HttpCallBack<T> {

    public abstract void onSuccess(T data);

    public abstract void onError(RequestFailBean bean);

    @Override
    public void success(T t) {
        onSuccess(t);
    }

    @Override
    public void failed(int code, String msg) {
        onError(failBean(code, msg, null));
    }

    @Override
    public void onFailure(int code, String msg, String responseBody) {
        onError(failBean(code, msg, responseBody));
    }

    private static RequestFailBean failBean(int code, String msg, String responseBody) {
        RequestFailBean bean = new RequestFailBean();
        bean.setErrorCode(code);
        if (responseBody != null) {
            bean.setBusinessErrorMsg(responseBody);
        } else {
            JsonObject json = new JsonObject();
            json.addProperty("code", code);
            json.addProperty("msg", msg);
            bean.setBusinessErrorMsg(json.toString());
            bean.setTipInfo(msg);
        }
        return bean;
    }
}
