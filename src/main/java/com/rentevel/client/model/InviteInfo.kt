package com.rentevel.client.model

import com.google.gson.annotations.SerializedName

/**
 * 邀请码信息
 */
data class InviteInfo(
    @SerializedName("codes") val codes: List<InviteCode>?,
    @SerializedName("stat") val stat: List<Double>?
)
