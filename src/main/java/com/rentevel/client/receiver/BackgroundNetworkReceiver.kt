/*
 * Reacts to CONNECTIVITY_ACTION broadcasts by checking whether the active network offers internet
 * capability. When the state changes to connected, it asks NodeUpdateService to refresh nodes.
 */
package com.rentevel.client.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.rentevel.client.service.NodeUpdateService

/**
 * 网络变化接收器
 * 在后台检测网络变化并通知节点更新服务
 */
class BackgroundNetworkReceiver : BroadcastReceiver() {
    
    /**
     * Null until the first broadcast, so a first broadcast that finds a connection counts as a
     * change and triggers an update.
     */
    private var lastConnectedState: Boolean? = null

    companion object {
        private const val TAG = "BackgroundNetworkReceiver"
    }
    
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != ConnectivityManager.CONNECTIVITY_ACTION) return
        
        context ?: return

        val isConnected = isNetworkConnected(context)
        Log.d(TAG, "Network changed: connected=$isConnected")

        // 只在网络状态变为已连接时触发
        if (lastConnectedState != isConnected && isConnected) {
            // 通知 NodeUpdateService 更新节点
            NodeUpdateService.onNetworkChanged(context)
        }
        
        // Stored even when disconnected, so null→true and false→true trigger an update but
        // true→true does not.
        lastConnectedState = isConnected
    }
    
    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        
        // A null capabilities object, for example when there is no active network, counts as
        // disconnected.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
