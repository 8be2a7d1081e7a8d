package com.rentevel.client.model

import com.google.gson.annotations.SerializedName

/**
 * 设备信息（字段名用 snake_case 以匹配后端 JSON）
 */
data class Device(
    @SerializedName("device_id") val device_id: String,
    @SerializedName("device_name") val device_name: String,
    @SerializedName("user_agent") val user_agent: String?,
    @SerializedName("ip") val ip: String?,
    @SerializedName("last_active") val last_active: String?,
    @SerializedName("created_at") val created_at: String?
)
