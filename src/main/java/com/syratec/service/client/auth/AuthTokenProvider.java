/*
 * Supplies the token that follows the scheme in each Authorization header.
 */
package com.syratec.service.client.auth;

@FunctionalInterface
public interface AuthTokenProvider {

    String getToken();
}
