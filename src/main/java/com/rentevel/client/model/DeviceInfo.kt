package com.rentevel.client.model

/**
 * 设备凭据（id 与密码）
 */
data class DeviceInfo(
    val id: String,
    val password: String
)
