/*
 * Tests the API that CloudAuthApiFactory builds, against a MockWebServer that answers with a
 * canned token body from the provider factory test's helper. The API must reach
 * /cloudauthsvcs/token whether or not the hostname ends in a slash, and missing or bad properties
 * must make create throw.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.ServiceClientRuntimeException;

import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactoryTest.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CloudAuthApiFactoryTest {

    private final MockWebServer server = new MockWebServer();

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    private CloudAuthApi create(Map<String, String> params) {
        return new CloudAuthApiFactory(params, () -> "id", () -> "secret").create();
    }

    @Test
    void hostnameWithOrWithoutSlashReachesTokenPath() throws Exception {
        String hostname = server.url("/").toString();
        // server.url("/") ends in a slash; the second URL drops it, so both forms are tried
        // against the same server.
        for (String url : new String[] {hostname, hostname.substring(0, hostname.length() - 1)}) {
            server.enqueue(token("t1"));
            CloudAuthApi api = create(Map.of("cloudAuthHostname", url, "cloudAuthHttpClient", "OKHTTP"));
            assertEquals("t1", api.getToken(new CloudAuthTokenRequest("orders")).execute().body().getAccess_token());
            // The hostname has no path, so the cloudauthsvcs segment comes from the factory, not
            // from the hostname.
            assertEquals("/cloudauthsvcs/token", server.takeRequest().getPath());
        }
    }

    @Test
    void badPropertiesThrow() {
        // No hostname and a blank hostname both give ServiceClientRuntimeException; a client name
        // that is no HttpClientType constant gives IllegalArgumentException.
        assertThrows(ServiceClientRuntimeException.class, () -> create(Map.of()));
        assertThrows(ServiceClientRuntimeException.class, () -> create(Map.of("cloudAuthHostname", " ")));
        assertThrows(IllegalArgumentException.class,
                () -> create(Map.of("cloudAuthHostname", "http://localhost/", "cloudAuthHttpClient", "netty")));
    }
}
