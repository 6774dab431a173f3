/*
 * Builds the client used to call the cloud auth service. The base URL comes from the hostname in
 * params with "cloudauthsvcs/" appended, and the HTTP client type comes from params or falls back
 * to the default. Requests use basic auth, with the token rebuilt from the client id and secret
 * providers on each call. A null params map is tolerated, but a missing or blank hostname makes
 * create throw before anything is built.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.ClientIdProvider;
import com.syratec.service.client.auth.ClientSecretProvider;

import java.util.Base64;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static com.syratec.service.client.auth.AuthType.BASIC;
import static com.syratec.service.client.config.RequestDestination.CLOUD;

@Slf4j
@AllArgsConstructor
public class CloudAuthApiFactory {

    @Deprecated
    public static final String CLIENT_ID_PROP_NAME = "clientId";
    @Deprecated
    public static final String CLIENT_SECRET_PROP_NAME = "clientSecret";
    public static final String CLOUD_AUTH_HOSTNAME_PROP_NAME = "cloudAuthHostname";
    public static final String CLOUD_AUTH_CLIENT_HTTP_CLIENT_PROP_NAME = "cloudAuthHttpClient";
    private static final String CLOUD_AUTH_SERVICE_BASE_URL = "cloudauthsvcs/";

    private Map<String, String> params;
    private ClientIdProvider clientIdProvider;
    private ClientSecretProvider clientSecretProvider;

    public CloudAuthApi create() {
        // The token provider is invoked on every request, so changed credentials are picked up
        // with no rebuild.
        return new ServiceClientBuilder<CloudAuthApi>(getUrl(), CloudAuthApi.class.getName())
                .setHttpClientType(getClient())
                .setRequestDestination(CLOUD)
                .setAuthType(BASIC)
                .setAuthTokenProvider(this::getBasicFixedToken)
                .build();
    }

    private String getUrl() {
        String cloudAuthHostname = getValue(params, CLOUD_AUTH_HOSTNAME_PROP_NAME);

        // A null params map or an absent key gives null here, which isBlank treats as blank.
        if (StringUtils.isBlank(cloudAuthHostname)) {
            throw new ServiceClientRuntimeException(CLOUD_AUTH_HOSTNAME_PROP_NAME + " property must be provided.");
        }
        return cloudAuthHostname.endsWith("/") ?
                cloudAuthHostname + CLOUD_AUTH_SERVICE_BASE_URL : cloudAuthHostname + "/" + CLOUD_AUTH_SERVICE_BASE_URL;
    }

    private String getBasicFixedToken() {
        // Joins the id and secret with a colon and encodes the bytes in the platform default
        // charset; for id "a" and secret "b", "a:b" becomes "YTpi".
        String basicToken = clientIdProvider.getClientId() + ":" + clientSecretProvider.getClientSecret();
        return Base64.getEncoder().encodeToString(basicToken.getBytes());
    }

    private HttpClientType getClient() {
        String specifiedHttpClient = getValue(params, CLOUD_AUTH_CLIENT_HTTP_CLIENT_PROP_NAME);
        if (specifiedHttpClient != null) {
            // valueOf needs an exact, case-sensitive constant name and throws
            // IllegalArgumentException otherwise; there is no fallback to the default here.
            return HttpClientType.valueOf(specifiedHttpClient);
        }

        log.warn(CLOUD_AUTH_CLIENT_HTTP_CLIENT_PROP_NAME + " property wasn't found. Try to use default http client.");
        return HttpClientType.getDefault();
    }

    /**
     * Lets the factory run with null params, in which case every lookup returns null.
     */
    private static String getValue(Map<String, String> params, String key) {
        return params != null ? params.get(key) : null;
    }
}
