/*
 * Holds a user account record that Gson fills from snake_case JSON keys, and derives status from
 * it: expiry is checked against the current system clock, while the traffic methods compare the
 * sum of u and d with the transfer_enable quota.
 */
package com.rentevel.client.model

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("email") val email: String,
    @SerializedName("transfer_enable") val transfer_enable: Long,
    @SerializedName("u") val u: Long,
    @SerializedName("d") val d: Long,
    @SerializedName("expired_at") val expired_at: Long,
    @SerializedName("device_limit") val device_limit: Int,
    @SerializedName("speed_limit") val speed_limit: Int?,
    @SerializedName("next_reset_at") val next_reset_at: Long?,
    @SerializedName("plan") val plan: Plan?,
    @SerializedName("subscribe_url") val subscribe_url: String?,
    @SerializedName("reset_day") val reset_day: Int?,
    @SerializedName("balance") val balance: Int?,
    @SerializedName("commission_balance") val commission_balance: Int?,
    @SerializedName("plan_id") val plan_id: Int?,
    @SerializedName("banned") val banned: Int?,
    @SerializedName("remind_expire") val remind_expire: Int?,
    @SerializedName("remind_traffic") val remind_traffic: Int?,
    @SerializedName("last_login_at") val last_login_at: Long?,
    @SerializedName("created_at") val created_at: Long?,
    @SerializedName("discount") val discount: Int?,
    @SerializedName("commission_rate") val commission_rate: Int?,
    @SerializedName("telegram_id") val telegram_id: String?,
    @SerializedName("uuid") val uuid: String?,
    @SerializedName("avatar_url") val avatar_url: String?
) {
    /**
     * A seconds value such as 1700000000 becomes 1700000000000; a timestamp exactly equal to now
     * still counts as not expired.
     */
    fun isExpired(): Boolean {
        // Values below 1000000000000 are taken as seconds and converted to milliseconds
        val expiredTimestamp = if (expired_at < 1000000000000L) expired_at * 1000 else expired_at
        return System.currentTimeMillis() > expiredTimestamp
    }

    /**
     * Counts as exhausted once the sum reaches the quota, so a zero quota with zero usage already
     * reports true.
     */
    fun isTrafficExhausted(): Boolean {
        val used = u + d
        return used >= transfer_enable
    }

    /**
     * No clamping: 10 - (8 + 5) gives -3 once usage passes the quota.
     */
    fun getRemainingTraffic(): Long {
        return transfer_enable - (u + d)
    }
    
    fun getUsedTrafficPercentage(): Float {
        // Guards against dividing by a zero or negative quota.
        if (transfer_enable <= 0) return 0f
        // Not capped at 100: 150 used of 100 gives 150.
        return ((u + d).toFloat() / transfer_enable) * 100
    }
}
