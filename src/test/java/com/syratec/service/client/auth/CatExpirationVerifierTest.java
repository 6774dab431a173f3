/*
 * Checks setTimestamps on a 60 s token: expiry lands 60 000 ms after a time within the call, and
 * the refresh offset is 45 000 ms.
 */
package com.syratec.service.client.auth;

import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import org.junit.jupiter.api.Test;

import static java.lang.System.currentTimeMillis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CatExpirationVerifierTest {

    @Test
    void expiresAfterLifetimeInSecondsAndRefreshesAtThreeQuarters() {
        CloudAuthToken token = new CloudAuthToken();
        token.setExpires_in(60);
        long before = currentTimeMillis();
        CatExpirationVerifier.setTimestamps(token);
        // Taking off the lifetime gives back the receipt time, which must fall between the clock
        // reads taken before and after the call.
        long expiresIn = token.getExpirationTimestamp() - 60_000;
        assertTrue(expiresIn >= before && expiresIn <= currentTimeMillis());
        assertEquals(45_000, token.getRefreshOffset());
    }
}
