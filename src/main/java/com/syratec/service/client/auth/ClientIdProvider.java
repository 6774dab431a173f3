/*
 * Supplies a client id when asked, for example from an environment variable.
 */
package com.syratec.service.client.auth;

@FunctionalInterface
public interface ClientIdProvider {

    String getClientId();
}
