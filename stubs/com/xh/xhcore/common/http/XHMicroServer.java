package com.xh.xhcore.common.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.xh.xhcore.common.config.StandInSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Stand-in for the maker's xhcore micro-service registry. The maker's library fetches the address
 * of each server type from its own registry; here every server type is served by the one base URL
 * of {@link StandInSettings#serverUrl()}.
 */
public class XHMicroServer extends BaseMicroServer {
    /** The server type that the app's requests name. */
    public static final String SERVER_TYPE_APP = "DA301011";

    private static final XHMicroServer INSTANCE = new XHMicroServer();

    public static XHMicroServer getInstance() {
        return INSTANCE;
    }

    @Override
    public ServerUrlUnify getServerUrl(String serverType) {
        return new ServerUrlUnify(serverType, StandInSettings.serverUrl());
    }

    /**
     * Reports the service map (server type to base URL) as a JSON string through success, or
     * failed(ERROR_REQUEST, msg) when the configured base URL is not a valid http(s) URL. The
     * callback runs on the main thread.
     */
    public void getMicroServiceIPList(final XHRequestCallBack.HttpCallBack<String> callback) {
        final String base = StandInSettings.serverUrl();
        final Runnable report;
        if (HttpUrl.parse(base) == null) {
            report = () -> callback.failed(XHRequestCallBack.ERROR_REQUEST, "服务地址无效: " + base);
        } else {
            Map<String, String> services = new LinkedHashMap<>();
            services.put(SERVER_TYPE_APP, base);
            final String json = new Gson().toJson(services);
            report = () -> callback.success(json);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report.run();
        } else {
            new Handler(Looper.getMainLooper()).post(report);
        }
    }
}
