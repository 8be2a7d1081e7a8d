package com.rentevel.client.model

/**
 * 登录响应数据
 */
data class LoginData(
    val token: String,
    val auth_data: String,
    val is_admin: Boolean,
    val device: DeviceInfo?
)
