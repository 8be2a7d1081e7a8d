package com.rentevel.client.model

import com.google.gson.JsonObject

/**
 * A server node from the panel. A negative latency means not yet measured.
 */
data class Node(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val type: String,
    val country: String? = null,
    val password: String? = null,
    val uuid: String? = null,
    val network: String? = null,
    val security: String? = null,
    val path: String? = null,
    val tls: Int? = null,
    val isOnline: Int? = null,
    val protocolSettings: JsonObject? = null,
    val latency: Int = -1,
    val isAvailable: Boolean = true,
    val isFavorite: Boolean = false
)
