/*
 * Exposes VPN connection state, the node list, user info and the global-mode flag to the UI as
 * LiveData, and drives VpnService through intents. Connection state comes from three sources that
 * all pass through applyStatus: the status persisted in VpnStateStore, status broadcasts from the
 * service, and refreshConnectionState, which also checks the bound service and the system's
 * network capabilities. Node lists from the repository are merged with cached latencies and
 * favorites. Latency tests update nodes one at a time on the main thread and then save the
 * results. Binding and receiver registration happen in init and are undone in onCleared.
 */
package com.rentevel.client.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.rentevel.client.data.AppRepository
import com.rentevel.client.data.FavoriteNodesRepository
import com.rentevel.client.data.VpnStateStore
import com.rentevel.client.model.Node
import com.rentevel.client.model.User
import com.rentevel.client.service.VpnService
import com.rentevel.client.utils.NodeLatencyTester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _nodes = MutableLiveData<List<Node>>()
    val nodes: LiveData<List<Node>> = _nodes
    
    /**
     * This is not a plain mirror of CONNECTED. applyStatus sets it true for both CONNECTED and
     * DISCONNECTING, so observers see the tunnel as up until teardown finishes.
     */
    private val _isConnected = MutableLiveData<Boolean>()
    val isConnected: LiveData<Boolean> = _isConnected

    private val _connectionState = MutableLiveData<ConnectionState>()
    val connectionState: LiveData<ConnectionState> = _connectionState
    
    private val _selectedNode = MutableLiveData<Node?>()
    val selectedNode: LiveData<Node?> = _selectedNode
    
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage
    
    private val _user = MutableLiveData<User?>()
    val user: LiveData<User?> = _user
    
    private val _isGlobalMode = MutableLiveData<Boolean>()
    val isGlobalMode: LiveData<Boolean> = _isGlobalMode
    
    private val favoriteNodesRepository = FavoriteNodesRepository(application)
    
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, and
     * refreshConnectionState reads it from an IO thread. isServiceBound stores bindService's
     * return value, so onCleared unbinds only after a bind that succeeded.
     */
    private var vpnService: VpnService? = null
    private var isServiceBound = false
    private var statusReceiver: BroadcastReceiver? = null
    /**
     * Keeps the periodic latency loop so that startAutoLatencyTest will not start a second loop
     * while this one is active.
     */
    private var latencyJob: Job? = null

    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast needs the binder to be VpnService's LocalBinder.
            val binder = service as VpnService.LocalBinder
            vpnService = binder.getService()
            isServiceBound = true
            // A running service overrides the stored status; otherwise the persisted status is
            // applied again. refreshConnectionState then reconciles it with the system's VPN
            // transport.
            vpnService?.let { applyStatus(if (it.isRunning) "connected" else VpnStateStore.getStatus(getApplication())) }
            refreshConnectionState()
        }

        // Android calls this when the service's process dies, not on unbind. The UI resets to
        // disconnected without touching the stored status, and isServiceBound stays true, so
        // onCleared still unbinds.
        override fun onServiceDisconnected(name: ComponentName?) {
            vpnService = null
            _isConnected.postValue(false)
            _connectionState.postValue(ConnectionState.DISCONNECTED)
        }
    }

    init {
        // Applying the stored status first gives observers a value right away, because binding
        // completes asynchronously.
        applyStatus(VpnStateStore.getStatus(application))
        val intent = Intent(application, VpnService::class.java)
        // BIND_AUTO_CREATE creates the service if it does not exist, so binding alone can start it
        // without any tunnel.
        isServiceBound = application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        registerStatusReceiver()
        refreshConnectionState()
    }

    /**
     * Undoes only what init set up and resets each marker, so neither teardown runs twice.
     */
    override fun onCleared() {
        super.onCleared()
        if (isServiceBound) {
            getApplication<Application>().unbindService(serviceConnection)
            isServiceBound = false
        }
        statusReceiver?.let {
            getApplication<Application>().unregisterReceiver(it)
            statusReceiver = null
        }
    }

    private fun registerStatusReceiver() {
        val filter = IntentFilter(VpnService.ACTION_VPN_STATUS)
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts that carry no status extra are ignored.
                val status = intent?.getStringExtra(VpnService.EXTRA_VPN_STATUS) ?: return
                applyStatus(status)
                if (status == "connected") {
                    // The service reports the node by name. If the list is not loaded or no name
                    // matches, the selection stays unchanged.
                    val connectedName = intent.getStringExtra(VpnService.EXTRA_VPN_NODE)
                    _nodes.value?.find { it.name == connectedName }?.let { _selectedNode.postValue(it) }
                }
            }
        }
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            getApplication(),
            statusReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * The only mapping from status strings to LiveData, and any unrecognised string falls through
     * to DISCONNECTED. It uses postValue because callers run on the main thread, on IO threads and
     * in the binder callback.
     */
    private fun applyStatus(status: String) {
        when (status) {
            "connected" -> {
                _connectionState.postValue(ConnectionState.CONNECTED)
                _isConnected.postValue(true)
            }
            "connecting" -> {
                _connectionState.postValue(ConnectionState.CONNECTING)
                _isConnected.postValue(false)
            }
            "disconnecting" -> {
                _connectionState.postValue(ConnectionState.DISCONNECTING)
                _isConnected.postValue(true)
            }
            else -> {
                _connectionState.postValue(ConnectionState.DISCONNECTED)
                _isConnected.postValue(false)
            }
        }
    }

    /**
     * The VPN counts as running if the bound service says so or if the active network has a VPN
     * transport, which Android reports for any VPN. For example, a stored "connecting" with no
     * bound service resolves to "disconnected". The result is written back along with the stored
     * node name.
     */
    fun refreshConnectionState() {
        viewModelScope.launch(Dispatchers.IO) {
            val appContext = getApplication<Application>()
            val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = connectivityManager?.activeNetwork
            val capabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)
            val hasVpnTransport = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

            val status = VpnStateStore.getStatus(appContext)
            val running = vpnService?.isRunning == true || hasVpnTransport
            // Order matters: a live tunnel beats any stored transitional state, and "connecting"
            // survives only while the service is bound.
            val resolvedStatus = when {
                running -> "connected"
                status == "disconnecting" -> "disconnecting"
                status == "connecting" && vpnService != null -> "connecting"
                else -> "disconnected"
            }

            VpnStateStore.saveStatus(appContext, resolvedStatus, VpnStateStore.getNodeName(appContext))
            applyStatus(resolvedStatus)
        }
    }
    
    /**
     * Tries getUserInfo first and falls back to getSubscribe. If both fail, the message shown is
     * the getUserInfo error. An expired user is still posted, and an expiry message is raised as
     * well.
     */
    fun loadUserInfo(repository: AppRepository) {
        viewModelScope.launch {
            try {
                val userResult = repository.getUserInfo()
                if (userResult.isSuccess) {
                    val user = userResult.getOrNull()
                    _user.postValue(user)
                    if (user != null && user.isExpired()) {
                        _errorMessage.postValue("订阅已过期，请登录官网购买套餐")
                    }
                } else {
                    val subscribeResult = repository.getSubscribe()
                    if (subscribeResult.isSuccess) {
                        _user.postValue(subscribeResult.getOrNull())
                    } else {
                        val error = userResult.exceptionOrNull()
                        _errorMessage.postValue(error?.message ?: "获取用户信息失败")
                    }
                }
            } catch (e: Exception) {
                _errorMessage.postValue(e.message ?: "未知错误")
            }
        }
    }
    
    fun loadNodeList(repository: AppRepository) {
        viewModelScope.launch {
            try {
                val result = repository.getNodeList()
                if (result.isSuccess) {
                    val nodeList = result.getOrNull() ?: emptyList()
                    // Snapshot of the previous list's latencies by node id, taken before the list
                    // is replaced. For example, if new node A has latency 0 and the old A had 120,
                    // A keeps 120 and is marked available. A node that is new to the list keeps
                    // its own value.
                    val cachedLatencyByNodeId = _nodes.value?.associate { it.id to it.latency } ?: emptyMap()
                    
                    viewModelScope.launch {
                        val favoriteNodes = favoriteNodesRepository.getFavoriteNodes()
                        val updatedNodes = nodeList.map { 
                            val mergedLatency = when {
                                it.latency > 0 -> it.latency
                                else -> cachedLatencyByNodeId[it.id] ?: it.latency
                            }
                            it.copy(
                                latency = mergedLatency,
                                isFavorite = favoriteNodes.contains(it.id),
                                isAvailable = mergedLatency > 0
                            ) 
                        }
                        _nodes.postValue(updatedNodes)
                        
                        // 优先保持当前选择，否则按已保存的节点名匹配
                        val currentSelection = _selectedNode.value?.id
                            ?.let { selectedId -> updatedNodes.find { it.id == selectedId } }
                            ?: updatedNodes.find { it.name == VpnStateStore.getNodeName(getApplication()) }
                        // Re-posting swaps the old selected object for its fresh copy, which has
                        // the updated latency and favorite flag. If nothing matches, the previous
                        // selection is kept.
                        currentSelection?.let { _selectedNode.postValue(it) }
                    }
                } else {
                    _errorMessage.postValue(result.exceptionOrNull()?.message ?: "获取节点列表失败")
                }
            } catch (e: Exception) {
                _errorMessage.postValue(e.message)
            }
        }
    }
    
    /**
     * VLESS and VMess nodes need a UUID; other types skip the check. CONNECTING is set as soon as
     * the intent is sent, and later service broadcasts move the state on.
     */
    fun connect(repository: AppRepository, node: Node) {
        viewModelScope.launch {
            try {
                val type = node.type.lowercase()
                val nodeUuid = resolveNodeUuid(node)
                if ((type == "vless" || type == "vmess") && nodeUuid.isNullOrBlank()) {
                    _errorMessage.postValue("节点UUID无效")
                    _connectionState.postValue(ConnectionState.DISCONNECTED)
                    _isConnected.postValue(false)
                    return@launch
                }

                _selectedNode.postValue(node)
                val nodeJson = Gson().toJson(node)
                val intent = Intent(getApplication<Application>(), VpnService::class.java).apply {
                    action = VpnService.ACTION_CONNECT
                    putExtra(VpnService.EXTRA_NODE, nodeJson)
                }
                // On Android 8 and later, starting a service this way obliges it to call
                // startForeground shortly after it starts.
                ContextCompat.startForegroundService(getApplication(), intent)
                _connectionState.postValue(ConnectionState.CONNECTING)
                _isConnected.postValue(false)
            } catch (e: Exception) {
                _errorMessage.postValue("连接失败: ${e.message}")
                _isConnected.postValue(false)
                _connectionState.postValue(ConnectionState.DISCONNECTED)
            }
        }
    }

    /**
     * Tries node.uuid, then the settings keys id, uuid, userId and user_id, and returns the first
     * that is not null, not blank and not the literal text "null". For example, with uuid blank
     * and settings {"id":"","uuid":"abc"}, the result is "abc".
     */
    private fun resolveNodeUuid(node: Node): String? {
        val protocolSettings = node.protocolSettings
        return listOf(
            node.uuid,
            protocolSettings?.readSetting("id"),
            protocolSettings?.readSetting("uuid"),
            protocolSettings?.readSetting("userId"),
            protocolSettings?.readSetting("user_id")
        ).firstOrNull { !it.isNullOrBlank() && it != "null" }
    }
    
    fun disconnect() {
        viewModelScope.launch {
            try {
                val intent = Intent(getApplication<Application>(), VpnService::class.java).apply {
                    action = VpnService.ACTION_DISCONNECT
                }
                // Uses a plain startService. The state stays DISCONNECTING, with isConnected true,
                // until the service broadcasts a new status.
                getApplication<Application>().startService(intent)
                _connectionState.postValue(ConnectionState.DISCONNECTING)
                _isConnected.postValue(true)
            } catch (e: Exception) {
                _errorMessage.postValue("断开连接失败: ${e.message}")
                _connectionState.postValue(ConnectionState.DISCONNECTED)
                _isConnected.postValue(false)
            }
        }
    }
    
    fun getBestNode(): Node? {
        val nodes = _nodes.value ?: return null
        if (nodes.isEmpty()) return null
        
        // Only a measured latency (> 0) qualifies. For latencies -1, 0, 80, 40 the 40 node wins.
        // If no latency is positive, the first node is returned.
        val availableNodes = nodes.filter { it.latency > 0 }
        return availableNodes.minByOrNull { it.latency } ?: nodes.firstOrNull()
    }
    
    fun startAutoReconnect(repository: AppRepository) {
        // The current selection wins over the lowest-latency node. With no selection and no nodes,
        // nothing is started.
        val bestNode = _selectedNode.value ?: getBestNode()
        bestNode?.let {
            connect(repository, it)
        }
    }
    
    /**
     * Like selectNode, this sets the value directly, so it must be called on the main thread.
     */
    fun clearErrorMessage() {
        _errorMessage.value = null
    }
    
    fun selectNode(node: Node) {
        _selectedNode.value = node
    }

    /**
     * Objects, arrays and JSON null give null. Numbers and booleans become their JSON text, so a
     * numeric id 42 yields "42".
     */
    private fun JsonObject.readSetting(key: String): String? {
        val value = get(key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return if (primitive.isString) primitive.asString else primitive.toString()
    }
    
    /**
     * Uses setValue, which is why the latency tester's callback switches to Main before calling
     * this. An unknown id is ignored, and a latency of zero or below marks the node unavailable.
     */
    fun updateNodeLatency(nodeId: String, latency: Int) {
        val updatedNodes = _nodes.value?.toMutableList() ?: return
        val nodeIndex = updatedNodes.indexOfFirst { it.id == nodeId }
        if (nodeIndex >= 0) {
            updatedNodes[nodeIndex] = updatedNodes[nodeIndex].copy(
                latency = latency,
                isAvailable = latency > 0
            )
            _nodes.value = updatedNodes
        }
    }

    /**
     * Each loop waits a full interval before testing, so the first automatic test runs an hour
     * after the call, not straight away. The loop ends only when viewModelScope is cancelled.
     */
    fun startAutoLatencyTest(repository: AppRepository) {
        if (latencyJob?.isActive == true) return
        latencyJob = viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(AUTO_LATENCY_INTERVAL_MS)
                runOneClickLatencyTestInternal(repository)
            }
        }
    }

    /**
     * onFinished gets the size of the latency map and runs on the main thread.
     */
    fun runOneClickLatencyTest(repository: AppRepository, onFinished: ((Int) -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            val successCount = runOneClickLatencyTestInternal(repository)
            withContext(Dispatchers.Main) {
                onFinished?.invoke(successCount)
            }
        }
    }

    /**
     * When no list is loaded, nodes are fetched from the repository. Those nodes are not in
     * _nodes, so updateNodeLatency finds nothing to update, but their results are still saved.
     */
    private suspend fun runOneClickLatencyTestInternal(repository: AppRepository): Int {
        val nodes = _nodes.value?.takeIf { it.isNotEmpty() }
            ?: repository.getNodeList().getOrNull()
            ?: emptyList()
        if (nodes.isEmpty()) return 0

        val latencyMap = NodeLatencyTester.testAllNodes(nodes) { nodeId, latency ->
            withContext(Dispatchers.Main) {
                updateNodeLatency(nodeId, latency)
            }
        }
        repository.saveNodeLatencies(latencyMap)
        return latencyMap.size
    }
    
    /**
     * Collects until viewModelScope is cancelled or the flow completes. Calling this again starts
     * another collector that posts to the same LiveData.
     */
    fun loadGlobalMode(repository: AppRepository) {
        viewModelScope.launch {
            repository.isGlobalMode.collect { enabled ->
                _isGlobalMode.postValue(enabled)
            }
        }
    }
    
    fun setGlobalMode(repository: AppRepository, isGlobal: Boolean) {
        viewModelScope.launch {
            // The value is posted right after saving, without waiting for the flow. If
            // loadGlobalMode is collecting, the same value may arrive a second time from the flow.
            repository.setGlobalMode(isGlobal)
            _isGlobalMode.postValue(isGlobal)
        }
    }

    companion object {
        /**
         * 60 × 60 × 1000 = 3,600,000 ms.
         */
        private const val AUTO_LATENCY_INTERVAL_MS = 60 * 60 * 1000L // 1小时自动测速一次
    }
}
