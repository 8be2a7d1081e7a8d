package com.rentevel.client.model

import com.google.gson.annotations.SerializedName

/**
 * 订阅套餐
 */
data class Plan(
    @SerializedName("name") val name: String?
)
