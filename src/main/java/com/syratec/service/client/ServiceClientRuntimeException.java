package com.syratec.service.client;

/**
 * Unchecked exception thrown by the service clients.
 */
public class ServiceClientRuntimeException extends RuntimeException {

    public ServiceClientRuntimeException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as ServiceClientBuilder's ClassNotFoundException.
     */
    public ServiceClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
