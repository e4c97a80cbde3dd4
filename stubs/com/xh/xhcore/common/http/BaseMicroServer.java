package com.xh.xhcore.common.http;

/**
 * Stand-in for the maker's xhcore micro-service registry base: it maps a server type (such as
 * "DA301011") to the address its requests go to.
 */
public abstract class BaseMicroServer {

    /** Address of one server type. */
    public abstract ServerUrlUnify getServerUrl(String serverType);

    /** One server type and its base URL. */
    public static class ServerUrlUnify {
        private final String serverType;
        private final String url;

        public ServerUrlUnify(String serverType, String url) {
            this.serverType = serverType;
            this.url = url;
        }

        public String getServerType() {
            return serverType;
        }

        public String getUrl() {
            return url;
        }
    }
}
