package com.syratec.service.client.auth;

/**
 * A token provider that can also fetch a new token at once.
 */
public interface ForcedAuthTokenProvider extends AuthTokenProvider {

    /**
     * The tests show that getToken returns this new token afterwards.
     */
    String getTokenForced();
}
