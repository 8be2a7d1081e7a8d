/*
 * Declares the server's HTTP endpoints as a Retrofit interface, whose implementation
 * RetrofitClient creates. Each suspend call runs on the caller's coroutine and returns a Response,
 * so a non-2xx status comes back as a value rather than as an exception. Every call except login
 * takes the Authorization header value as a plain argument, so callers must get it from a login
 * first and pass it on each request.
 */
package com.rentevel.client.network

import com.google.gson.JsonElement
import com.rentevel.client.model.ApiResponse
import com.rentevel.client.model.Device
import com.rentevel.client.model.LoginRequest
import com.rentevel.client.model.LoginResponse
import com.rentevel.client.model.User
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {

    /**
     * Only call without a token; the Gson converter serializes the LoginRequest body to JSON.
     */
    @POST("passport/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("user/getSubscribe")
    suspend fun getSubscribe(
        @Header("Authorization") token: String
    ): Response<ApiResponse<User>>
    
    /**
     * The payload is left as a raw JsonElement for the caller to parse.
     */
    @GET("user/server/fetch")
    suspend fun getServerList(
        @Header("Authorization") token: String
    ): Response<ApiResponse<JsonElement>>
    
    @GET("user/info")
    suspend fun getUserInfo(
        @Header("Authorization") token: String
    ): Response<ApiResponse<User>>
    
    @GET("user/notice/fetch")
    suspend fun fetchNotifications(
        @Header("Authorization") token: String
    ): Response<ApiResponse<JsonElement>>
    
    @GET("user/invite/fetch")
    suspend fun fetchInviteCodes(
        @Header("Authorization") token: String
    ): Response<ApiResponse<JsonElement>>
    
    @GET("user/invite/save")
    suspend fun generateInviteCode(
        @Header("Authorization") token: String
    ): Response<ApiResponse<JsonElement>>

    // 设备管理接口
    @GET("passport/device/list")
    suspend fun getDeviceList(
        @Header("Authorization") token: String
    ): Response<ApiResponse<List<Device>>>

    /**
     * Gson writes the request's property names as they stand, so the body keys are device_id and
     * device_name.
     */
    @POST("passport/device/ping")
    suspend fun pingDevice(
        @Header("Authorization") token: String,
        @Body request: DevicePingRequest
    ): Response<ApiResponse<Boolean>>

    @POST("passport/device/revoke")
    suspend fun revokeDevice(
        @Header("Authorization") token: String,
        @Body request: RevokeDeviceRequest
    ): Response<ApiResponse<String>>
}
