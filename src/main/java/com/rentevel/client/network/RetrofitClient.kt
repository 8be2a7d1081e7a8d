/*
 * Builds one shared OkHttp client and Retrofit instance and exposes the generated ApiService.
 * Kotlin initializes the object on first access, creating okHttpClient, then retrofit, then
 * apiService in declaration order.
 */
package com.rentevel.client.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://service.example/api/v1/"
    /**
     * Seconds; applied separately to connect, read and write, so one slow call can wait up to 15 s
     * in each phase.
     */
    private const val TIMEOUT = 15L
    
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }
    
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val original = chain.request()
            val requestBuilder = original.newBuilder()
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36")
            chain.proceed(requestBuilder.build())
        }
        .build()
    
    private val retrofit: Retrofit = Retrofit.Builder()
        // A run may point the API elsewhere with -Drentevel.api.base=<url ending in "/">.
        .baseUrl(System.getProperty("rentevel.api.base") ?: BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    
    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
