package com.syratec.service.client.auth.ser2cloudser;

import lombok.Data;

/**
 * The token as the cloud auth service sends it, plus the times CatExpirationVerifier sets.
 */
@Data
public class CloudAuthToken {

    /**
     * Gson matches these snake-case names to the JSON keys, so renaming breaks parsing.
     */
    private String access_token;
    /**
     * Lifetime in seconds.
     */
    private long expires_in;
    private long expirationTimestamp;
    private long refreshOffset;
}
