package com.syratec.service.client.auth;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Authorization schemes, each with the name it takes in the Authorization header.
 */
@Getter
@AllArgsConstructor
public enum AuthType {
    BASIC("Basic");

    /**
     * In the Authorization header this goes before a space and the token.
     */
    private final String scheme;
}
