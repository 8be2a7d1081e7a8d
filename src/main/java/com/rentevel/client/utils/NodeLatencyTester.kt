/*
 * Measures how fast each node accepts a TCP connection and turns that into a latency in
 * milliseconds, with -1 meaning unreachable. testAllNodes runs testNodeLatency for many nodes at
 * once, under a concurrency limit. Each latency test makes repeated connection attempts through
 * testConnection and averages the successful ones. getLatencyCategory sorts a latency into a
 * display bucket, and getLatencyColorResource maps that bucket to a framework color.
 */
package com.rentevel.client.utils

import android.util.Log
import com.rentevel.client.model.Node
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

object NodeLatencyTester {
    
    private const val TAG = "NodeLatencyTester"
    /**
     * Bounds only the connect call. The host-name lookup before it has no timeout, so a dead node
     * can cost about 2 × 2500 + 100 ms in testNodeLatency.
     */
    private const val TIMEOUT_MS = 2500  // 连接超时（毫秒）
    /**
     * Failed attempts are dropped rather than averaged. If one of the two attempts connects in 90
     * ms, the result is 90.
     */
    private const val PING_COUNT = 2
    /**
     * Caps how many node tests testAllNodes runs at once. Any extra coroutines suspend until a
     * permit is released.
     */
    private const val MAX_CONCURRENT_TESTS = 20
    
    /**
     * 测试单个节点的延迟
     */
    suspend fun testNodeLatency(node: Node): Int = withContext(Dispatchers.IO) {
        try {
            val latencies = mutableListOf<Long>()
            
            repeat(PING_COUNT) { i ->
                val startTime = System.currentTimeMillis()
                // The wall-clock span includes both the DNS lookup and the TCP handshake, not the
                // handshake alone.
                val connected = testConnection(node.host, node.port)
                val latency = if (connected) {
                    System.currentTimeMillis() - startTime
                } else {
                    -1L
                }
                
                if (latency >= 0) {
                    latencies.add(latency)
                }
                
                // 避免连续请求
                if (i < PING_COUNT - 1) {
                    // The pause sits only between attempts, so no delay is added after the last
                    // one.
                    delay(100)
                }
            }
            
            return@withContext if (latencies.isNotEmpty()) {
                // average() is a Double and toLong truncates, so 80 and 121 give 100. A reachable
                // node under 1 ms counts as 1, as callers read 0 or less as a failed test.
                val avgLatency = latencies.average().toLong().coerceAtLeast(1)
                Log.d(TAG, "Node ${node.name} latency: ${avgLatency}ms")
                avgLatency.toInt()
            } else {
                Log.w(TAG, "Node ${node.name} is unreachable")
                -1
            }
            
        } catch (e: Exception) {
            // Any other exception gives the same -1 as a node where no attempt connected.
            Log.e(TAG, "Failed to test node ${node.name}", e)
            -1
        }
    }
    
    /**
     * 测试TCP连接
     */
    private fun testConnection(host: String, port: Int): Boolean {
        var socket: Socket? = null
        
        return try {
            // The socket is created inside try so that finally closes it even when the lookup or
            // connect throws. True means the handshake finished, and the socket is then closed
            // right away.
            socket = Socket()
            val address = InetAddress.getByName(host)
            socket.connect(InetSocketAddress(address, port), TIMEOUT_MS)
            true
        } catch (e: IOException) {
            // 不需要通过日志记录，让调用者处理
            false
        } finally {
            try {
                socket?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * 测试节点是否可达
     */
    suspend fun testNodeAvailability(node: Node): Boolean = withContext(Dispatchers.IO) {
        try {
            // Makes a single untimed attempt, unlike testNodeLatency.
            testConnection(node.host, node.port)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to test availability for node ${node.name}", e)
            false
        }
    }
    
    /**
     * 批量测试多个节点的延迟
     */
    suspend fun testAllNodes(
        nodes: List<Node>,
        onNodeTested: (suspend (nodeId: String, latency: Int) -> Unit)? = null
    ): Map<String, Int> = withContext(Dispatchers.IO) {
        coroutineScope {
            // The semaphore and map are created per call, so overlapping testAllNodes calls each
            // get their own limit of 20.
            val semaphore = Semaphore(MAX_CONCURRENT_TESTS)
            val results = ConcurrentHashMap<String, Int>()
            
            nodes.map { node ->
                async {
                    // Every node gets its coroutine at once, but only 20 can pass this point
                    // together.
                    semaphore.acquire()
                    try {
                        val latency = testNodeLatency(node)
                        // Results are keyed by node id, so duplicate ids keep whichever write came
                        // last. The callback runs while the permit is still held.
                        results[node.id] = latency
                        
                        // 实时回调通知
                        onNodeTested?.invoke(node.id, latency)
                    } finally {
                        // Runs in finally so a throwing test or callback still frees its permit.
                        semaphore.release()
                    }
                }
            }.awaitAll()
            
            results.toMap()
        }
    }
    
    /**
     * 等级分类（用于UI显示）
     */
    enum class LatencyCategory {
        EXCELLENT,   // < 100ms
        GOOD,        // 100-200ms
        FAIR,        // 200-300ms
        POOR,        // >= 300ms
        UNAVAILABLE  // < 0
    }
    
    /**
     * For example, 150 gives GOOD and 300 gives POOR. A value of 0 counts as EXCELLENT, though
     * testNodeLatency never returns 0.
     */
    fun getLatencyCategory(latency: Int): LatencyCategory {
        return when {
            latency < 0 -> LatencyCategory.UNAVAILABLE
            latency < 100 -> LatencyCategory.EXCELLENT
            latency < 200 -> LatencyCategory.GOOD
            latency < 300 -> LatencyCategory.FAIR
            else -> LatencyCategory.POOR
        }
    }
    
    /**
     * 获取延迟对应的颜色
     */
    fun getLatencyColorResource(latency: Int): Int {
        return when (getLatencyCategory(latency)) {
            LatencyCategory.EXCELLENT -> android.R.color.holo_green_dark
            LatencyCategory.GOOD -> android.R.color.holo_blue_dark
            LatencyCategory.FAIR -> android.R.color.holo_orange_dark
            LatencyCategory.POOR -> android.R.color.holo_red_dark
            LatencyCategory.UNAVAILABLE -> android.R.color.darker_gray
        }
    }
}
