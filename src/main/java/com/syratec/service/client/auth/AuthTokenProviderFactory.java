/*
 * Makes a token provider from a map of string properties.
 */
package com.syratec.service.client.auth;

import java.util.Map;

public interface AuthTokenProviderFactory {

    AuthTokenProvider create(Map<String, String> params);
}
