package net.zalvovan.m.billing.raven.network;

/**
 * Where and how a NetworkThread sends its request.
 */
public class NetworkEnvironment {
    private String url;
    private String method;

    /**
     * Used as given; NetworkThread writes a request body whatever the method.
     */
    public NetworkEnvironment(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }
}
