package com.evvibex.dormakaba.network;

import com.evvibex.dormakaba.model.RegistrationRequest;
import com.evvibex.dormakaba.model.RegistrationResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The connector's one endpoint; the request header's action says what is asked.
 */
public interface ApiInterface {
    @POST("service")
    Call<RegistrationResponse> register(@Body RegistrationRequest request);

    @POST("service")
    Call<ResponseBody> registerNew(@Body RegistrationRequest request);
}
