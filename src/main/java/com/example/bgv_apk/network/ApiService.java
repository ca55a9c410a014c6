/*
 * Declares Retrofit calls on one api.php path, resolved against the client's base URL, and the
 * requests differ only by their query parameters.
 */
package com.example.bgv_apk.network;

import com.example.bgv_apk.model.ApiResponse;
import com.example.bgv_apk.model.VersionCheckResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {
    @GET("api.php")
    Call<ApiResponse> getConfigDataByDeviceId(@Query("device_id") String deviceId);

    /**
     * The action query marks this request on the shared path, and Retrofit drops any query
     * parameter whose argument is null.
     */
    @GET("api.php")
    Call<VersionCheckResponse> checkAppVersion(
        @Query("action") String action,
        @Query("current_version") String currentVersion
    );
}
