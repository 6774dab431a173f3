/*
 * Supplies a client secret when asked, for example from an environment variable.
 */
package com.syratec.service.client.auth;

@FunctionalInterface
public interface ClientSecretProvider {

    String getClientSecret();
}
