/*
 * Runs the app's VPN as a foreground service that turns a Node into a TUN interface served by
 * XrayCore. onStartCommand reads the action; connect() marks the service running, shows a
 * "connecting" notification and starts an IO coroutine. That coroutine resolves the server host,
 * routes every IPv4 address except the server through the tunnel, generates a config holding the
 * TUN fd number and starts the core. disconnect() cancels that coroutine and tears down the core
 * and fd while holding the lock on the service instance, the same lock the coroutine holds when it
 * stores the fd and starts the core. Every state change goes through broadcastStatus, which both
 * persists the status and broadcasts it inside the package.
 */
package com.rentevel.client.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.rentevel.client.R
import com.rentevel.client.core.XrayConfigGenerator
import com.rentevel.client.core.XrayCore
import com.rentevel.client.data.AppRepository
import com.rentevel.client.data.VpnStateStore
import com.rentevel.client.model.Node
import com.rentevel.client.ui.MainActivity
import com.rentevel.client.utils.LogManager
import com.rentevel.client.utils.NotificationUtils
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Bound clients get this instance through LocalBinder and can read isRunning directly; started
 * clients drive it with ACTION_CONNECT and ACTION_DISCONNECT intents.
 */
class VpnService : android.net.VpnService() {
    private var logManager: LogManager? = null

    /**
     * Holds the established TUN descriptor once the connect coroutine stores it under the service
     * lock; closed and cleared on every failure after that point and in disconnect().
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private val serviceScope = CoroutineScope(Dispatchers.IO)

    private val binder = LocalBinder()
    /**
     * Set true before the connect coroutine starts, so a second ACTION_CONNECT arriving while
     * still connecting is ignored; every failure path sets it back to false.
     */
    var isRunning = false
    /**
     * Source of the node name in broadcasts; cleared by disconnect(), after which broadcastStatus
     * falls back to the stored name.
     */
    private var currentNode: Node? = null
    private var xrayCore: XrayCore? = null
    private var repository: AppRepository? = null

    companion object {
        private const val TAG = "VpnService"
        const val ACTION_CONNECT = "com.rentevel.client.CONNECT"
        const val ACTION_DISCONNECT = "com.rentevel.client.DISCONNECT"
        const val ACTION_VPN_STATUS = "com.rentevel.client.VPN_STATUS"
        const val EXTRA_NODE = "node"
        const val EXTRA_VPN_STATUS = "vpn_status"
        const val EXTRA_VPN_NODE = "vpn_node"
        private const val NOTIFICATION_ID = 1
    }

    inner class LocalBinder : Binder() {
        fun getService(): VpnService = this@VpnService
    }

    /**
     * Handle to the running connect coroutine, kept so disconnect() can cancel it.
     */
    private var serviceJob: Job? = null

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        NotificationUtils.createNotificationChannel(this)
        repository = AppRepository(this)
        logManager = LogManager.getInstance(this)
        logManager?.info(TAG, "VpnService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A START_STICKY restart by the system delivers a null intent, which lands here instead of
        // reconnecting.
        if (action == null) {
            // Started without an intent: re-broadcast the current status.
            val status = if (isRunning) "connected" else VpnStateStore.getStatus(this)
            broadcastStatus(status)
            return START_STICKY
        }

        when (action) {
            ACTION_CONNECT -> {
                // A missing extra gives a null string, which Gson turns into a null node, so it
                // ends in the same stop branch as malformed JSON.
                val nodeJson = intent?.getStringExtra(EXTRA_NODE)
                val node = try {
                    Gson().fromJson(nodeJson, Node::class.java)
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Failed to parse node JSON", e)
                    null
                }
                if (node != null) {
                    connect(node)
                } else {
                    // No usable node: leave the foreground state and remove the notification
                    // before stopping, since nothing will be connected.
                    stopForeground(NOTIFICATION_ID)
                    NotificationUtils.cancelNotification(this)
                    stopSelf()
                }
            }
            ACTION_DISCONNECT -> {
                disconnect()
            }
            else -> {
                // Any other action is treated as unknown and stops the service.
                NotificationUtils.cancelNotification(this)
                stopSelf()
            }
        }

        return START_STICKY
    }

    /**
     * Persists the status first and then sends it with setPackage, so only receivers in this app
     * get it and a UI that starts later can read the same value from VpnStateStore.
     */
    private fun broadcastStatus(status: String) {
        // After disconnect() clears currentNode, the final "disconnected" broadcast still carries
        // the last node name stored in VpnStateStore.
        val nodeName = currentNode?.name ?: VpnStateStore.getNodeName(this)
        VpnStateStore.saveStatus(this, status, nodeName)
        val intent = Intent(ACTION_VPN_STATUS).apply {
            setPackage(packageName)
            putExtra(EXTRA_VPN_STATUS, status)
            putExtra(EXTRA_VPN_NODE, nodeName)
        }
        sendBroadcast(intent)
    }

    /**
     * Uses the same NOTIFICATION_ID as the connecting notification, so posting it replaces that
     * one instead of adding a second.
     */
    private fun createNotification(node: Node): Notification {
        // Intent to open the app's MainActivity
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Intent to disconnect the VPN service directly (no Activity startup)
        val disconnectIntent = Intent(this, VpnService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        // Request code 1 keeps this PendingIntent separate from the activity one with code 0, so
        // neither replaces the other's intent through FLAG_UPDATE_CURRENT.
        val disconnectPendingIntent = PendingIntent.getService(
            this,
            1,
            disconnectIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
            .setContentTitle(getString(R.string.vpn_connected, node.name))
            .setContentText(getString(R.string.connected))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openAppPendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            getString(R.string.disconnect),
            disconnectPendingIntent
        )

        return builder.build()
    }

    /**
     * Not ongoing and auto-cancelling, so the user can dismiss it, unlike the connecting and
     * connected notifications.
     */
    private fun createDisconnectedNotification(): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
            .setContentTitle(getString(R.string.vpn_disconnected))
            .setContentText(getString(R.string.disconnected))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)

        return builder.build()
    }

    private fun createConnectingNotification(): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
            .setContentTitle(getString(R.string.vpn_connecting))
            .setContentText(getString(R.string.connecting))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)

        return builder.build()
    }

    /**
     * Enters the foreground with the given notification; any failure is logged and swallowed, so
     * the caller continues either way.
     */
    private fun startForegroundSafely(notification: Notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34+: use the foreground service types declared in the manifest
                startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to start foreground service", e)
        }
    }

    /**
     * Runs on the main thread up to the launch; everything slow (DNS, establish, config, core
     * start) happens in the IO coroutine.
     */
    private fun connect(node: Node) {
        if (isRunning) {
            logManager?.warn(TAG, "VPN is already running")
            return
        }

        // The core is fetched once and reused across connects; if it cannot be obtained the
        // service stops without ever entering the foreground.
        if (xrayCore == null) {
            try {
                xrayCore = XrayCore.getInstance(this)
            } catch (e: Exception) {
                logManager?.error(TAG, "Failed to initialize XrayCore", e.message)
                android.util.Log.e(TAG, "Failed to initialize XrayCore", e)
                stopSelf()
                return
            }
        }

        // Enter the foreground before establishing the VPN.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, createConnectingNotification(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
            } else {
                startForeground(NOTIFICATION_ID, createConnectingNotification())
            }
        } catch (e: Exception) {
            // A failed startForeground only logs, and the connect continues in the background.
            android.util.Log.e(TAG, "Failed to start initial foreground service", e)
        }

        currentNode = node
        // Set before launching so that isRunning is already true while the coroutine is still
        // resolving and establishing.
        isRunning = true
        broadcastStatus("connecting")

        serviceJob = serviceScope.launch {
            logManager?.info(TAG, "Connecting to node: ${node.name} (${node.host}:${node.port})")

            // Resolve host to IP so the server address can be excluded from the VPN routes
            val serverIp = try {
                // For a numeric host this returns the same text, so the SNI rewrite below is
                // skipped; for a name it yields one resolved address.
                InetAddress.getByName(node.host).hostAddress
            } catch (e: Exception) {
                logManager?.error(TAG, "Failed to resolve host: ${node.host}", e.message)
                android.util.Log.e(TAG, "Failed to resolve host: ${node.host}", e)
                null
            }

            if (serverIp == null) {
                logManager?.error(TAG, "Cannot start VPN: Host resolution failed")
                isRunning = false
                broadcastStatus("disconnected")
                stopSelf()
                return@launch
            }

            logManager?.info(TAG, "Resolved host ${node.host} to $serverIp")

            // Protect the original domain for SNI if we use the raw IP for connection
            var connectNode = node
            // Only a host given as a name is rewritten: the node gets the IP as host, and TLS
            // nodes without an explicit sni or serverName get the original name as sni.
            if (serverIp != node.host) {
                // We must set the original hostname as SNI
                val gson = Gson()
                val settingsObj: JsonObject = if (node.protocolSettings != null) {
                    // Round-tripping through JSON builds a separate JsonObject, so adding sni does
                    // not change the caller's node.protocolSettings.
                    gson.fromJson(gson.toJson(node.protocolSettings), JsonObject::class.java)
                } else {
                    JsonObject()
                }
                
                // Non-TLS nodes get the IP host but no sni entry.
                val isTls = node.tls == 1
                if (isTls) {
                    if (!settingsObj.has("sni") && !settingsObj.has("serverName")) {
                        settingsObj.addProperty("sni", node.host)
                    }
                }
                
                connectNode = node.copy(
                    host = serverIp,
                    protocolSettings = settingsObj
                )
            }

            // Establish VPN Interface
            try {
                val builder = Builder()
                    .setSession("RENTEVEL VPN")
                    .addAddress("172.19.0.1", 30)
                    .addDnsServer("223.5.5.5")
                    .addDnsServer("114.114.114.114")
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8")
                    .setMtu(1280)

                // Split Tunneling Logic:
                // Instead of addRoute("0.0.0.0", 0), we carve out the IP space minus the VPN server IP.
                val routes = calculateExclusionRoutes(serverIp)
                // Empty only when the IP could not be parsed as IPv4, for example a server
                // resolved to an IPv6 address; without routes the tunnel would capture no traffic.
                if (routes.isEmpty()) {
                    logManager?.error(TAG, "Failed to calculate exclusion routes for $serverIp. Aborting to prevent loop.")
                    stopForeground(NOTIFICATION_ID)
                    isRunning = false
                    broadcastStatus("disconnected")
                    stopSelf()
                    return@launch
                }
                
                val routeMsg = "Adding ${routes.size} routes to exclude VPN server ($serverIp)"
                logManager?.info(TAG, routeMsg)
                android.util.Log.i(TAG, routeMsg)
                // Adds 32 prefixes that together cover all IPv4 addresses except serverIp, so
                // traffic to the server itself stays on the real network.
                for ((addr, prefix) in routes) {
                    builder.addRoute(addr, prefix)
                }

                try {
                    // Auto-exclude our own app to prevent routing loops
                    builder.addDisallowedApplication(packageName)
                    logManager?.info(TAG, "Excluded package $packageName from VPN")
                } catch (e: Exception) {
                    logManager?.error(TAG, "Failed to exclude package $packageName", e.message)
                }

                logManager?.info(TAG, "Calling builder.establish()")
                android.util.Log.d(TAG, "Calling builder.establish()")
                
                // var because an fd of 0 is swapped below for its duplicate.
                var tunFd = try {
                    // Returns null when the app is not prepared for VPN or permission was revoked,
                    // handled just below.
                    builder.establish()
                } catch (e: SecurityException) {
                    logManager?.error(TAG, "SecurityException during establish()", e.message)
                    android.util.Log.e(TAG, "SecurityException during establish()", e)
                    stopForeground(NOTIFICATION_ID)
                    isRunning = false
                    broadcastStatus("disconnected")
                    stopSelf()
                    return@launch
                } catch (e: Exception) {
                    logManager?.error(TAG, "Exception during establish()", e.message)
                    android.util.Log.e(TAG, "Exception during establish()", e)
                    stopForeground(NOTIFICATION_ID)
                    isRunning = false
                    broadcastStatus("disconnected")
                    stopSelf()
                    return@launch
                }
                
                if (tunFd != null) {
                    logManager?.info(TAG, "VPN established, checking fd")
                    android.util.Log.d(TAG, "VPN established, checking fd")
                } else {
                    logManager?.error(TAG, "Failed to establish VPN interface")
                    xrayCore?.stop()
                    stopForeground(NOTIFICATION_ID)
                    isRunning = false
                    broadcastStatus("disconnected")
                    stopSelf()
                    return@launch
                }
                
                // If tunFd.fd is 0 (stdin), move it to a new fd to avoid the stdin conflict
                if (tunFd.fd == 0) {
                    logManager?.warn(TAG, "TUN fd is 0, duplicating to avoid stdin conflict")
                    try {
                        val dup = tunFd.dup()
                        if (dup != null) {
                            tunFd.close()
                            tunFd = dup
                        }
                    } catch (e: Exception) {
                        logManager?.error(TAG, "Failed to dup TUN fd 0", e.message)
                    }
                }

                // On API 30+, clear FD_CLOEXEC so child processes can inherit the TUN fd.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        // Setting the descriptor flags to 0 clears FD_CLOEXEC; failure is logged
                        // only and the connect goes on.
                        android.system.Os.fcntlInt(
                            tunFd.fileDescriptor,
                            android.system.OsConstants.F_SETFD,
                            0
                        )
                    } catch (e: Exception) {
                        logManager?.error(TAG, "Failed to mark TUN fd inheritable", e.message)
                    }
                }

                // The raw int is what the config generator and the core receive; the
                // ParcelFileDescriptor stays in vpnInterface as its owner.
                val tunFdInt = tunFd.fd
                // disconnect() cancels this job under the same lock, so a tunnel opened after that
                // is closed here instead of kept.
                synchronized(this@VpnService) {
                    // isActive is this coroutine's own flag, which disconnect() clears by
                    // cancelling serviceJob.
                    if (!isActive) {
                        tunFd.close()
                        return@launch
                    }
                    vpnInterface = tunFd
                }
                logManager?.info(TAG, "Using TUN fd: $tunFdInt")

                // Read connection mode from repository
                val connectionMode = repository?.getConnectionMode() ?: "smart"

                // Generate Xray config with TUN fd
                logManager?.info(TAG, "Generating Xray config")
                val configGenerator = XrayConfigGenerator(this@VpnService)
                val configJson = try {
                    // connectNode, not node, is used so the config targets the resolved IP with
                    // the added sni.
                    configGenerator.generateVpnConfig(connectNode, connectionMode, tunFdInt)
                } catch (e: Exception) {
                    logManager?.error(TAG, "Failed to generate Xray config", e.message)
                    vpnInterface?.close()
                    vpnInterface = null
                    stopForeground(NOTIFICATION_ID)
                    isRunning = false
                    broadcastStatus("disconnected")
                    stopSelf()
                    return@launch
                }
                logManager?.info(TAG, "Generated Xray Config (len: ${configJson.length})")
                android.util.Log.i(TAG, "Generated Xray Config (len: ${configJson.length})")

                // Start Xray Core with TUN fd
                logManager?.info(TAG, "Starting XrayCore...")
                // The core starts, and "connected" is sent, only while disconnect() has not run.
                synchronized(this@VpnService) {
                    // Re-checked because disconnect() may have run between storing the fd and this
                    // point; the fd itself was already closed by that disconnect().
                    if (!isActive) return@launch
                    // A null core yields null here, which takes the failure branch just like a
                    // false result.
                    val started = xrayCore?.start(configJson, tunFdInt)
                
                    if (started == true) {
                        logManager?.info(TAG, "VPN interface established")

                        // Replace the connecting notification with the connected one
                        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        // node, not connectNode, is passed so the notification shows the node's
                        // name as given.
                        notificationManager.notify(NOTIFICATION_ID, createNotification(node))
                        broadcastStatus("connected")
                    } else {
                        logManager?.error(TAG, "Failed to start Xray core")
                        vpnInterface?.close()
                        vpnInterface = null
                        stopForeground(NOTIFICATION_ID)
                        isRunning = false
                        broadcastStatus("disconnected")
                        stopSelf()
                    }
                }
            } catch (e: Exception) {
                // Catches failures outside the inner handlers, such as from Builder calls or
                // addRoute.
                logManager?.error(TAG, "Failed to connect VPN", e.message)
                xrayCore?.stop()
                stopForeground(NOTIFICATION_ID)
                isRunning = false
                broadcastStatus("disconnected")
                stopSelf()
            }
        }
    }

    /**
     * Calculates routes for all IPv4 addresses except the given IP.
     * Returns a list of Pair<RouteAddress, PrefixLength>
     */
    private fun calculateExclusionRoutes(excludedIp: String?): List<Pair<String, Int>> {
        if (excludedIp == null) return emptyList()
        val routes = mutableListOf<Pair<String, Int>>()
        
        try {
            // A numeric string is parsed without a lookup here, since the caller passes an already
            // resolved address.
            val ipBytes = InetAddress.getByName(excludedIp).address
            if (ipBytes.size != 4) return emptyList() // Only IPv4 is supported
            
            // IP to Long (unsigned)
            var ip = 0L
            for (b in ipBytes) {
                // Masking with 0xFF undoes Kotlin's signed Byte, so for example byte -64 adds 192
                // and not a negative value.
                ip = (ip shl 8) or (b.toLong() and 0xFF)
            }
            
            // Generate exclusion routes by cutting in half 32 times
            var currentBase = 0L
            // Step i fixes the top i bits to match the IP; the sibling half at that depth is a
            // prefix of length i + 1 that cannot contain the IP, so the halves are disjoint.
            for (i in 0 until 32) {
                val bitMask = 1L shl (31 - i)
                // Kotlin evaluates the infix and before ==, so this tests whether the bit is set
                // in ip.
                if (ip and bitMask == bitMask) {
                    // Bit set: the half with this bit clear doesn't contain the IP. Add it to routes.
                    routes.add(Pair(longToIp(currentBase), i + 1))
                    // Stay in the path for the next bit
                    currentBase = currentBase or bitMask
                } else {
                    // Bit clear: the half with this bit set doesn't contain the IP. Add it to routes.
                    routes.add(Pair(longToIp(currentBase or bitMask), i + 1))
                }
            }
            // The final bit of the path we didn't add is the excluded IP itself, so we skip it.
        } catch (e: Exception) {
            logManager?.error(TAG, "Failed to calculate routes", e.message)
        }
        
        return routes
    }

    private fun longToIp(ip: Long): String {
        return "${(ip shr 24) and 0xFF}.${(ip shr 16) and 0xFF}.${(ip shr 8) and 0xFF}.${ip and 0xFF}"
    }

    /**
     * Reached from ACTION_DISCONNECT and from onDestroy; stopSelf here can lead to onDestroy,
     * which runs it again, and the second pass finds serviceJob and vpnInterface already null, so
     * nothing is closed twice, though it broadcasts "disconnecting" and "disconnected" again.
     */
    private fun disconnect() {
        logManager?.info(TAG, "Disconnecting VPN")
        broadcastStatus("disconnecting")
        // Cleared before taking the lock, so a connect request arriving during teardown is not
        // ignored as already running.
        isRunning = false
        // The connect coroutine is cancelled before the core and fd are torn down, and under its
        // lock, so it cannot keep or start them after this teardown.
        synchronized(this) {
            serviceJob?.cancel()
            serviceJob = null

            xrayCore?.stop()
            // Closing the TUN fd comes after stopping the core, which was started with that fd
            // number.
            vpnInterface?.close()
            vpnInterface = null
            currentNode = null
        }

        stopForeground(NOTIFICATION_ID)
        NotificationUtils.cancelNotification(this)
        // Sent after the foreground state and notification are gone, so listeners see
        // "disconnected" only once teardown is complete.
        broadcastStatus("disconnected")
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Makes sure the core and TUN fd are released even when the system destroys the service
        // without an ACTION_DISCONNECT.
        disconnect()
        logManager?.info(TAG, "VpnService destroyed")
    }
}
