package com.syratec.service.client.example;

import com.syratec.service.client.auth.ForcedAuthTokenProvider;
import com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * What a caller writes: SERVICE_NAME [key=value ...], with CLIENT_ID and CLIENT_SECRET in the
 * environment. Prints the token twice, then a forced new one.
 */
public class ServiceTokenExample {

    public static void main(String[] args) {
        Map<String, String> params = new HashMap<>();
        // The loop starts at 1 because args[0] is the service name. Split limit 2 keeps '=' inside
        // values, and an argument without '=' throws ArrayIndexOutOfBoundsException.
        for (int i = 1; i < args.length; i++) {
            String[] property = args[i].split("=", 2);
            params.put(property[0], property[1]);
        }
        // The cast holds because the tests show this factory's provider also implements
        // ForcedAuthTokenProvider.
        ForcedAuthTokenProvider provider = (ForcedAuthTokenProvider) new ServiceToCloudServiceAuthTokenProviderFactory(
                args[0], () -> System.getenv("CLIENT_ID"), () -> System.getenv("CLIENT_SECRET")).create(params);
        System.out.println(provider.getToken());
        // The second line should repeat the cached token, while the forced one is new.
        System.out.println(provider.getToken());
        System.out.println(provider.getTokenForced());
    }
}
