package com.syratec.service.client.config;

/**
 * Where a service client sends its requests.
 */
public enum RequestDestination {
    /**
     * ServiceClientBuilder uses this only in its build log line.
     */
    CLOUD
}
