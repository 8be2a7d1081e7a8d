package com.rentevel.client.network

/**
 * Ping 设备请求
 */
data class DevicePingRequest(
    val device_id: String,
    val device_name: String
)
