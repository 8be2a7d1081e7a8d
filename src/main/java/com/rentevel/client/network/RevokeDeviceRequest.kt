package com.rentevel.client.network

/**
 * 注销设备请求
 */
data class RevokeDeviceRequest(
    val device_id: String
)
