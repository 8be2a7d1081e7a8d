/*
 * Persists the last VPN status and node name in a private SharedPreferences file for synchronous
 * reads.
 */
package com.rentevel.client.data

import android.content.Context

object VpnStateStore {
    private const val PREF_NAME = "vpn_state_prefs"
    private const val KEY_STATUS = "vpn_status"
    private const val KEY_NODE_NAME = "vpn_node_name"

    /**
     * Both values are committed together by one asynchronous apply(), and a null node name removes
     * that key.
     */
    fun saveStatus(context: Context, status: String, nodeName: String?) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATUS, status)
            .putString(KEY_NODE_NAME, nodeName)
            .apply()
    }

    /**
     * Falls back to "disconnected" when no status has been saved.
     */
    fun getStatus(context: Context): String {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_STATUS, "disconnected") ?: "disconnected"
    }

    fun getNodeName(context: Context): String? {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_NODE_NAME, null)
    }
}
