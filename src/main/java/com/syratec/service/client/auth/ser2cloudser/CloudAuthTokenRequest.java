/*
 * Request body; Gson writes it as {"serviceName":"orders"} for the name orders.
 */
package com.syratec.service.client.auth.ser2cloudser;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CloudAuthTokenRequest {

    private final String serviceName;
}
