/*
 * Tests the providers that ServiceToCloudServiceAuthTokenProviderFactory creates, against a
 * MockWebServer whose URL start puts into params as cloudAuthHostname before each test. The token
 * helpers build the JSON bodies the server returns, and basic builds the header expected from the
 * credentials. The tests cover the request's shape and caching, credentials from properties, a
 * forced fetch beside the refresh loop, and retry and timeout when fetches fail.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.ForcedAuthTokenProvider;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceToCloudServiceAuthTokenProviderFactoryTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit makes a new instance for each test, so the server and params start fresh every time.
     */
    private final Map<String, String> params = new HashMap<>();

    @BeforeEach
    void start() {
        params.put("cloudAuthHostname", server.url("/").toString());
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    static MockResponse token(String accessToken) {
        // Default lifetime of 60 s, far longer than any test here runs.
        return token(accessToken, 60);
    }

    static MockResponse token(String accessToken, int expiresIn) {
        return new MockResponse().setBody(
                "{\"access_token\":\"" + accessToken + "\",\"expires_in\":" + expiresIn + "}");
    }

    static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Test
    void postsServiceNameWithBasicCredentialsAndCachesToken() throws Exception {
        server.enqueue(token("t1"));
        AuthTokenProvider provider =
                new ServiceToCloudServiceAuthTokenProviderFactory("orders", () -> "id", () -> "secret").create(params);
        // Two calls but one request: the second getToken is answered from the cached token.
        assertEquals("t1", provider.getToken());
        assertEquals("t1", provider.getToken());
        RecordedRequest request = server.takeRequest();
        // The provider posts to /cloudauthsvcs/token with Basic credentials made from the two
        // providers as id:secret and a JSON body naming the service.
        assertEquals("POST /cloudauthsvcs/token HTTP/1.1", request.getRequestLine());
        assertEquals(basic("id:secret"), request.getHeader("Authorization"));
        assertEquals("{\"serviceName\":\"orders\"}", request.getBody().readUtf8());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void deprecatedPropertiesGiveTheCredentials() throws Exception {
        params.put("clientId", "id");
        params.put("clientSecret", "secret");
        server.enqueue(token("t1"));
        server.enqueue(token("t2"));
        // The clientId and clientSecret properties supply the credentials both when no providers
        // are given and over providers that return old, so both requests carry id:secret.
        assertEquals("t1", new ServiceToCloudServiceAuthTokenProviderFactory("orders").create(params).getToken());
        assertEquals("t2", new ServiceToCloudServiceAuthTokenProviderFactory("orders", () -> "old", () -> "old")
                .create(params).getToken());
        assertEquals(basic("id:secret"), server.takeRequest().getHeader("Authorization"));
        assertEquals(basic("id:secret"), server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void forcedTokenIsFetchedAtOnceAndKeepsOneRefreshLoop() throws Exception {
        // Tokens live 1 s, so the one refresh loop fetches again 750 ms after the forced fetch.
        server.enqueue(token("t1", 1));
        ((QueueDispatcher) server.getDispatcher()).setFailFast(token("t2", 1));
        ForcedAuthTokenProvider provider = (ForcedAuthTokenProvider)
                new ServiceToCloudServiceAuthTokenProviderFactory("orders", () -> "id", () -> "secret").create(params);
        assertEquals("t1", provider.getToken());
        // The forced fetch is the second request, and its token replaces the cached one that
        // getToken returns next.
        assertEquals("t2", provider.getTokenForced());
        assertEquals("t2", provider.getToken());
        Thread.sleep(1100);
        // Three requests are the first fetch, the forced one and one scheduled refresh; a second
        // refresh loop would raise the count.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    void retriesAfterFailedFetchAndTimesOutWhenEveryFetchFails() {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse().setResponseCode(500));
        // The first fetch gets this 500; the retry gets t1, and every fetch after the queue runs
        // dry gets the fail-fast 500.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(token("t1"));
        params.put("catRefreshTimeoutMillis", "200");
        params.put("catWaitTimeoutMillis", "2000");
        ServiceToCloudServiceAuthTokenProviderFactory factory =
                new ServiceToCloudServiceAuthTokenProviderFactory("orders", () -> "id", () -> "secret");
        long start = System.currentTimeMillis();
        assertEquals("t1", factory.create(params).getToken());
        // The retry after the 500 must come no sooner than the 200 ms catRefreshTimeoutMillis, yet
        // well within the 2000 ms wait.
        assertTrue(System.currentTimeMillis() - start >= 200);

        params.put("catWaitTimeoutMillis", "300");
        AuthTokenProvider failing = factory.create(params);
        // Now every fetch fails, so the 300 ms wait runs out with no token and getToken throws.
        assertThrows(ServiceClientRuntimeException.class, failing::getToken);
    }
}
