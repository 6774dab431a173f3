/*
 * Builds a token provider that gets service-to-service cloud auth tokens from the cloud auth
 * service. create lets optional clientId and clientSecret params replace the stored credential
 * providers, then builds a CloudAuthApi from the same params. It parses the optional refresh
 * interval and wait timeout, and wraps a token request for serviceName in a
 * SingleCatAuthTokenProvider. That provider calls the request on its scheduler thread, or on the
 * caller's thread for forced refreshes.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthTokenProviderFactory;
import com.syratec.service.client.auth.ClientIdProvider;
import com.syratec.service.client.auth.ClientSecretProvider;
import com.syratec.service.client.auth.SingleCatAuthTokenProvider;

import java.io.IOException;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static com.syratec.service.client.auth.ser2cloudser.CloudAuthApiFactory.CLIENT_ID_PROP_NAME;
import static com.syratec.service.client.auth.ser2cloudser.CloudAuthApiFactory.CLIENT_SECRET_PROP_NAME;

@Slf4j
@AllArgsConstructor
public class ServiceToCloudServiceAuthTokenProviderFactory implements AuthTokenProviderFactory {

    public static final String AUTH_TOKEN_PROVIDER_NAME = "ser2cloudSer";

    public static final String CAT_REFRESH_TIME_INTERVAL_MILLIS_PROP_NAME = "catRefreshTimeoutMillis";
    public static final String CAT_WAIT_TIMEOUT_MILLIS_PROP_NAME = "catWaitTimeoutMillis";
    private final String serviceName;
    private ClientIdProvider clientIdProvider;
    private ClientSecretProvider clientSecretProvider;

    /**
     * With this constructor both credential providers start as null, so create can only set them
     * from the clientId and clientSecret params.
     */
    @Deprecated
    public ServiceToCloudServiceAuthTokenProviderFactory(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public AuthTokenProvider create(Map<String, String> params) {
        // Unlike CloudAuthApiFactory, this needs non-null params, since keySet and get are called
        // on them directly.
        log.info("Create ServiceToCloudServiceAuthTokenProvider with params {}", params.keySet());
        String clientId = params.get(CLIENT_ID_PROP_NAME);
        String clientSecret = params.get(CLIENT_SECRET_PROP_NAME);
        // These assignments overwrite the fields, so a value given once stays in force for later
        // create calls that omit it.
        if (clientId != null) {
            clientIdProvider = () -> clientId;
        }
        if (clientSecret != null) {
            clientSecretProvider = () -> clientSecret;
        }
        CloudAuthApi cloudAuthApi = new CloudAuthApiFactory(params, clientIdProvider, clientSecretProvider).create();

        // Zero is kept when the key is absent; SingleCatAuthTokenProvider then uses its 5000 ms
        // default, and 50000 ms for the timeout below.
        long catRefreshTimeIntervalMillis = 0L;
        if (params.containsKey(CAT_REFRESH_TIME_INTERVAL_MILLIS_PROP_NAME)) {
            // A non-numeric value such as "5s" makes parseLong throw NumberFormatException out of
            // create.
            catRefreshTimeIntervalMillis = Long.parseLong(params.get(CAT_REFRESH_TIME_INTERVAL_MILLIS_PROP_NAME));
        }

        long timeoutToWaitRefreshedCatMillis = 0L;
        if (params.containsKey(CAT_WAIT_TIMEOUT_MILLIS_PROP_NAME)) {
            timeoutToWaitRefreshedCatMillis = Long.parseLong(params.get(CAT_WAIT_TIMEOUT_MILLIS_PROP_NAME));
        }

        return new SingleCatAuthTokenProvider("Service2Service",
                () -> {
                    try {
                        // A null body is treated by SingleCatAuthTokenProvider as a failed refresh
                        // and retried after the refresh interval.
                        return cloudAuthApi
                                .getToken(new CloudAuthTokenRequest(serviceName))
                                .execute()
                                .body();
                    } catch (IOException e) {
                        // SingleCatAuthTokenProvider catches and logs this exception, then keeps
                        // the old token and schedules a retry.
                        throw new ServiceClientRuntimeException("Unable to get Service2Service CAT token", e);
                    }
                },
                catRefreshTimeIntervalMillis,
                timeoutToWaitRefreshedCatMillis);
    }
}
