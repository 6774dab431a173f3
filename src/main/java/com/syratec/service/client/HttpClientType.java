package com.syratec.service.client;

/**
 * HTTP clients that ServiceClientBuilder can use.
 */
public enum HttpClientType {
    OKHTTP;

    /**
     * OKHTTP is the only constant, so the default is also the only choice.
     */
    public static HttpClientType getDefault() {
        return OKHTTP;
    }
}
