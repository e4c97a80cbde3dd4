package com.xh.xhcore.common.http.strategy.okhttp.upload;

import com.xh.xhcore.common.http.strategy.okhttp.OkHttpTransport;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * Stand-in for the maker's xhcore upload request: the OkHttp client settings (timeouts,
 * connection keep-alive) one upload runs with.
 */
public class UploadOkHttp {
    private long readTimeoutMillis = 10_000L;
    private long connectTimeoutMillis = 10_000L;
    private long writeTimeoutMillis = 10_000L;
    /** Below 0: the shared connection pool. 0: no connection is kept after the upload. */
    private long connectionKeepAliveMillis = -1L;

    public UploadOkHttp setReadTimeout(long millis) {
        this.readTimeoutMillis = millis;
        return this;
    }

    public UploadOkHttp setConnectTimeout(long millis) {
        this.connectTimeoutMillis = millis;
        return this;
    }

    public UploadOkHttp setWriteTimeout(long millis) {
        this.writeTimeoutMillis = millis;
        return this;
    }

    public UploadOkHttp setConnectionKeepAliveMillis(long millis) {
        this.connectionKeepAliveMillis = millis;
        return this;
    }

    /** A client with these settings. */
    public OkHttpClient client() {
        OkHttpClient.Builder builder = OkHttpTransport.CLIENT.newBuilder()
                .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMillis, TimeUnit.MILLISECONDS);
        if (connectionKeepAliveMillis == 0L) {
            builder.connectionPool(new ConnectionPool(0, 1, TimeUnit.MILLISECONDS));
        } else if (connectionKeepAliveMillis > 0L) {
            builder.connectionPool(new ConnectionPool(5, connectionKeepAliveMillis, TimeUnit.MILLISECONDS));
        }
        return builder.build();
    }
}
