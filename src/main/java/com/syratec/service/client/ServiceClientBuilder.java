/*
 * Builds a Retrofit proxy for a service interface that is given by class name. Callers fill the
 * optional fields through Lombok's chained setters and then call build. build loads the interface,
 * makes an OkHttp client whose interceptor adds the Authorization header, and hands that client to
 * Retrofit with a Gson converter. The interceptor reads authType and authTokenProvider on each
 * request rather than at build time, so both must be set before the first request, and later
 * setter calls change the header of clients already built.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.RequestDestination;

import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Retrofit client of a service interface whose requests carry an Authorization header
 * made from the auth type's scheme and a token asked of the provider on every request.
 */
@Slf4j
@Setter
@Accessors(chain = true)
public class ServiceClientBuilder<T> {

    private final String baseUrl;
    private final String serviceInterfaceClassName;
    /**
     * Only logged; build uses OkHttp whatever this holds.
     */
    private HttpClientType httpClientType;
    private RequestDestination requestDestination;
    private AuthType authType;
    private AuthTokenProvider authTokenProvider;

    public ServiceClientBuilder(String baseUrl, String serviceInterfaceClassName) {
        this.baseUrl = baseUrl;
        this.serviceInterfaceClassName = serviceInterfaceClassName;
    }

    @SuppressWarnings("unchecked")
    public T build() {
        log.info("Build {} client of {} at {} ({})", httpClientType, serviceInterfaceClassName, baseUrl,
                requestDestination);
        Class<T> serviceInterface;
        try {
            serviceInterface = (Class<T>) Class.forName(serviceInterfaceClassName);
        } catch (ClassNotFoundException e) {
            throw new ServiceClientRuntimeException("Service interface " + serviceInterfaceClassName
                    + " is not found", e);
        }
        // header replaces any Authorization header the call already had; a BASIC type and the
        // token abc give "Basic abc".
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", authType.getScheme() + " " + authTokenProvider.getToken())
                        .build()))
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(serviceInterface);
    }
}
