/*
 * Watches connectivity broadcasts and passes changes to an optional callback. On each
 * CONNECTIVITY_ACTION broadcast it reads whether the active network has internet capability and
 * which transport it uses. It invokes the callback only when either value differs from what this
 * instance last saw, and it keeps that last state in two fields, so a new receiver reports its
 * first broadcast.
 */
package com.rentevel.client.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

class NetworkChangeReceiver(
    private val onNetworkChanged: ((Boolean, String) -> Unit)? = null
) : BroadcastReceiver() {

    companion object {
        private const val TAG = "NetworkChangeReceiver"
    }

    /**
     * Null until the first broadcast, so the first comparison always differs and the callback
     * fires once at start.
     */
    private var lastConnectedState: Boolean? = null
    private var lastNetworkType: String? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION && context != null) {
            val isConnected = isNetworkConnected(context)
            val networkType = getNetworkType(context)

            Log.d(TAG, "Network changed: connected=$isConnected, type=$networkType")

            if (lastConnectedState != isConnected || lastNetworkType != networkType) {
                onNetworkChanged?.invoke(isConnected, networkType)
            }

            lastConnectedState = isConnected
            lastNetworkType = networkType
        }
    }

    private fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun getNetworkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Checked in this order, so a network with both Wi-Fi and cellular transports reports
        // wifi; with no active network the caps are null and the result is unknown.
        return when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
            else -> "unknown"
        }
    }
}
