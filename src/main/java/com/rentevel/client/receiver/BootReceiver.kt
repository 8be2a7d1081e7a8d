/*
 * On boot completion it decides whether to auto-connect the VPN. In order, it checks the
 * auto-start setting, the saved login, VPN consent, subscription expiry and traffic, then picks
 * the lowest-latency usable node and starts the VPN service with that node as JSON. Any failed
 * check ends the work early, but periodic node updates are scheduled once login is confirmed,
 * before the VPN checks. After a package update it only reschedules periodic updates after a
 * delay. All work runs on IO coroutines, with AppRepository providing settings, auth and server
 * data.
 */
package com.rentevel.client.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.rentevel.client.data.AppRepository
import com.rentevel.client.service.NodeUpdateService
import com.rentevel.client.utils.BatteryUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 开机启动接收器
 * 用于在系统启动后自动连接节点
 */
class BootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "BootReceiver"
    }
    
    /**
     * Other actions are ignored, and a null context skips the handler.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                Log.d(TAG, "Boot completed")
                context?.let { handleBootCompleted(it) }
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.d(TAG, "Package replaced")
                // 应用更新后重启定时任务
                context?.let { handlePackageReplaced(it) }
            }
        }
    }
    
    private fun handleBootCompleted(context: Context) {
        // Runs on an IO coroutine not tied to any lifecycle, so onReceive returns at once; goAsync
        // keeps the broadcast, and so the process, alive until the work finishes.
        val pendingResult = goAsync()
        // Every early return still reaches finally, so finish() runs exactly once on each path,
        // including thrown exceptions.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 检查是否启用开机自启动
                val repository = AppRepository(context)
                if (!repository.getAutoStart()) {
                    Log.d(TAG, "Auto start is disabled")
                    return@launch
                }
                
                // 检查用户是否已登录
                val authData = repository.getAuthData()
                if (authData == null) {
                    Log.d(TAG, "User not logged in")
                    return@launch
                }
                
                // 启动定时节点更新服务
                NodeUpdateService.startPeriodicUpdate(context)
                
                // 检查 VPN 权限
                val vpnIntent = VpnService.prepare(context)
                // VpnService.prepare returns an Intent when user consent is still required, which
                // a receiver cannot show, so auto-connect is skipped while periodic updates stay
                // scheduled.
                if (vpnIntent != null) {
                    Log.d(TAG, "VPN permission not granted, skipping auto connect")
                    return@launch
                }
                
                Log.d(TAG, "Starting auto connect")
                
                // 获取用户信息（使用getSubscribe接口）
                val result = repository.getSubscribe()
                // A failed subscription call skips node selection but still falls through to the
                // battery check.
                if (result.isSuccess) {
                    // A null user passes both checks below, since null == true is false, and the
                    // connection proceeds.
                    val user = result.getOrNull()
                    
                    // 检查是否过期
                    if (user?.isExpired() == true) {
                        Log.d(TAG, "Subscription expired, skipping auto connect")
                        return@launch
                    }
                    
                    // 检查流量是否耗尽
                    if (user?.isTrafficExhausted() == true) {
                        Log.d(TAG, "Traffic exhausted, skipping auto connect")
                        return@launch
                    }
                    
                    // 获取节点列表
                    val nodeResult = repository.getNodeList()
                    // A failed node-list call is not logged and simply leaves the VPN unstarted.
                    if (nodeResult.isSuccess) {
                        // Only nodes marked available with latency above 0 compete. For example,
                        // A(available, 80), B(available, 0), C(unavailable, 20) and D(available,
                        // 40) leave A and D, so D is chosen; ties keep the first node in list
                        // order.
                        val nodes = nodeResult.getOrNull() ?: emptyList()
                        
                        // 筛选可用节点
                        val availableNodes = nodes.filter { it.isAvailable && it.latency > 0 }
                        
                        // 选择延迟最低的可用节点
                        val bestNode = availableNodes.minByOrNull { it.latency }
                        
                        if (bestNode != null) {
                            // 启动 VPN 服务连接节点
                            val gson = Gson()
                            // The node crosses to the VPN service as a Gson JSON string under
                            // EXTRA_NODE rather than as a Parcelable.
                            val nodeJson = gson.toJson(bestNode)
                            
                            val serviceIntent = Intent(context, com.rentevel.client.service.VpnService::class.java).apply {
                                action = com.rentevel.client.service.VpnService.ACTION_CONNECT
                                putExtra(com.rentevel.client.service.VpnService.EXTRA_NODE, nodeJson)
                            }
                            
                            // 使用 ContextCompat 启动前台服务 (兼容 Android 8.0+)
                            ContextCompat.startForegroundService(context, serviceIntent)
                            Log.d(TAG, "Auto connected to node: ${bestNode.name}")
                        } else {
                            Log.d(TAG, "No available node for auto connect")
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to get user info: ${result.exceptionOrNull()?.message}")
                }
                
                // 检查电池优化状态
                val batteryStatus = BatteryUtils.getBatteryOptimizationStatus(context)
                // The result is only logged; auto-connect does not depend on it.
                if (batteryStatus == BatteryUtils.BatteryOptimizationStatus.NOT_IGNORED) {
                    Log.d(TAG, "App is not in battery optimization whitelist")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error in boot receiver", e)
            } finally {
                pendingResult.finish()
            }
        }
    }
    
    private fun handlePackageReplaced(context: Context) {
        // Waits 10000 ms (10 s) before rescheduling; errors, including any from the schedule call,
        // are only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 延迟后重新调度定时任务
                delay(10000)
                NodeUpdateService.startPeriodicUpdate(context)
                Log.d(TAG, "Rescheduled periodic updates after package replace")
            } catch (e: Exception) {
                Log.e(TAG, "Error handling package replace", e)
            }
        }
    }
}
