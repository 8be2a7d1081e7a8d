/*
 * Holds one invite code record, read from backend JSON through Gson field names.
 */
package com.rentevel.client.model

import com.google.gson.annotations.SerializedName

/**
 * created_at is a non-null Long, while updated_at may be null.
 */
data class InviteCode(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String,
    @SerializedName("status") val status: Int,
    @SerializedName("created_at") val created_at: Long,
    @SerializedName("updated_at") val updated_at: Long?
)
