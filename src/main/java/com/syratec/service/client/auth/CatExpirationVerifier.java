package com.syratec.service.client.auth;

import com.syratec.service.client.auth.ser2cloudser.CloudAuthToken;

import lombok.experimental.UtilityClass;

import static java.lang.System.currentTimeMillis;
import static java.util.concurrent.TimeUnit.SECONDS;

@UtilityClass
public class CatExpirationVerifier {

    /**
     * Sets the token's expiration timestamp (receipt time + expires_in, epoch millis) and its
     * refresh offset (three quarters of its lifetime, millis), so the refresh comes before expiry.
     */
    public static void setTimestamps(CloudAuthToken token) {
        // With expires_in 60, the lifetime is 60 000 ms, expiry is now + 60 000 and the refresh
        // offset is 45 000.
        long lifetimeMillis = SECONDS.toMillis(token.getExpires_in());
        token.setExpirationTimestamp(currentTimeMillis() + lifetimeMillis);
        token.setRefreshOffset(lifetimeMillis * 3 / 4);
    }
}
