/*
 * Retrofit API that posts a token request to "token", relative to the base URL.
 */
package com.syratec.service.client.auth.ser2cloudser;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CloudAuthApi {

    @POST("token")
    Call<CloudAuthToken> getToken(@Body CloudAuthTokenRequest request);
}
