package net.zalvovan.m.billing.raven.network;

/**
 * Answer of a NetworkThread request: code 0 with the reply body on HTTP 2xx, otherwise the HTTP
 * status (or -1 when the request could not be made) and no body.
 */
public interface NetworkCallback {
    /**
     * data is non-null only when code is 0.
     */
    void onReceive(int code, String data);
}
