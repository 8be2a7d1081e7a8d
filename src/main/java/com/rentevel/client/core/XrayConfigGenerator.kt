/*
 * Builds Xray JSON configuration text for a single proxy Node. generateConfig and
 * generateVpnConfig share the log, DNS, outbound and routing sections and differ only in their
 * inbounds; the VPN variant adds a TUN inbound. Outbound building branches on node.type, reading
 * fields from Node properties first and then from node.protocolSettings through protocolSetting
 * and findSetting, which also look inside nested "reality" and "realitySettings" objects. Routing
 * drops from smart to global mode when the geoip and geosite data files cannot be found. The only
 * state kept is the Context, so calls need no particular order.
 */
package com.rentevel.client.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.rentevel.client.model.Node
import java.io.File

/**
 * The Context is used only to locate routing data files under filesDir and nativeLibraryDir.
 */
class XrayConfigGenerator(private val context: Context) {

    companion object {
        private const val TAG = "XrayConfigGenerator"
    }

    /**
     * Sections are added in a fixed order, and Gson writes a JsonObject's keys in insertion order.
     * An IllegalArgumentException("invalid_uuid") from outbound building passes through to the
     * caller for VMess or VLESS nodes that have no usable id.
     */
    fun generateConfig(node: Node, mode: String = "smart"): String {
        val config = JsonObject()
        
        // Log configuration
        config.add("log", generateLogConfig())
        
        // DNS configuration
        config.add("dns", generateDnsConfig())
        
        // Inbounds (local SOCKS5 and HTTP proxy)
        config.add("inbounds", generateInboundsConfig())
        
        // Outbounds (proxy servers)
        config.add("outbounds", generateOutboundsConfig(node))
        
        // Routing rules
        config.add("routing", generateRoutingConfig(mode))
        
        return Gson().toJson(config)
    }

    /**
     * Log level is fixed at info and no log file paths are set.
     */
    private fun generateLogConfig(): JsonObject {
        val log = JsonObject()
        log.addProperty("loglevel", "info")
        return log
    }

    /**
     * Servers are plain address strings in the listed order, with no domain-specific rules
     * attached.
     */
    private fun generateDnsConfig(): JsonObject {
        val dns = JsonObject()
        val servers = JsonArray().apply {
            add("223.5.5.5")  // AliDNS
            add("114.114.114.114")  // 114DNS
            add("1.1.1.1")  // Cloudflare
            add("8.8.8.8")  // Google
        }
        dns.add("servers", servers)
        return dns
    }

    /**
     * Both inbounds listen on loopback only. Sniffing on the SOCKS inbound with destOverride http
     * and tls lets routing match domain names recovered from HTTP Host headers or TLS SNI.
     */
    private fun generateInboundsConfig(): JsonArray {
        val inbounds = JsonArray()
        
        // SOCKS5 inbound
        val socksInbound = JsonObject().apply {
            addProperty("port", 10808)
            addProperty("protocol", "socks")
            addProperty("listen", "127.0.0.1")
            add("settings", JsonObject().apply {
                addProperty("udp", true)
            })
            add("sniffing", JsonObject().apply {
                addProperty("enabled", true)
                add("destOverride", JsonArray().apply {
                    add("http")
                    add("tls")
                })
            })
        }
        inbounds.add(socksInbound)
        
        // HTTP inbound
        val httpInbound = JsonObject().apply {
            addProperty("port", 10809)
            addProperty("protocol", "http")
            addProperty("listen", "127.0.0.1")
        }
        inbounds.add(httpInbound)
        
        return inbounds
    }

    /**
     * Proxy is added first, and Xray sends traffic that matches no routing rule to the first
     * outbound. Keeping it at index 0 is what makes "everything else goes through proxy" hold. The
     * direct and block tags are the names that routing rules refer to.
     */
    private fun generateOutboundsConfig(node: Node): JsonArray {
        val outbounds = JsonArray()
        
        // Primary outbound to proxy
        val proxyOutbound = JsonObject().apply {
            addProperty("tag", "proxy")
            
            // Matching is case-insensitive. Any type other than vmess, vless or trojan, including
            // an empty or unknown one, falls into the Shadowsocks branch.
            val protocol = node.type.lowercase()
            when (protocol) {
                "vmess" -> {
                    // A blank id such as "  " is rejected in the same way as a missing one.
                    val uuid = resolveUuid(node)
                    if (uuid.isNullOrBlank()) {
                        throw IllegalArgumentException("invalid_uuid")
                    }
                    addProperty("protocol", "vmess")
                    add("settings", JsonObject().apply {
                        add("vnext", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("address", node.host)
                                addProperty("port", node.port)
                                add("users", JsonArray().apply {
                                    add(JsonObject().apply {
                                        addProperty("id", uuid)
                                        addProperty("alterId", 0)
                                        // For VMess, node.security is the user cipher, with auto
                                        // as the default. buildStreamSettings ignores it for that
                                        // reason.
                                        addProperty("security", node.security ?: "auto")
                                        addProperty("level", 0)
                                    })
                                })
                            })
                        })
                    })
                    add("streamSettings", buildStreamSettings(node))
                }
                "vless" -> {
                    val uuid = resolveUuid(node)
                    if (uuid.isNullOrBlank()) {
                        throw IllegalArgumentException("invalid_uuid")
                    }
                    addProperty("protocol", "vless")
                    add("settings", JsonObject().apply {
                        add("vnext", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("address", node.host)
                                addProperty("port", node.port)
                                add("users", JsonArray().apply {
                                    add(JsonObject().apply {
                                        addProperty("id", uuid)
                                        // Encryption defaults to "none". Flow is written only when
                                        // some settings source supplies it.
                                        addProperty("encryption", protocolSetting(node, "encryption") ?: "none")
                                        protocolSetting(node, "flow")?.let { addProperty("flow", it) }
                                    })
                                })
                            })
                        })
                    })
                    add("streamSettings", buildStreamSettings(node))
                }
                "trojan" -> {
                    addProperty("protocol", "trojan")
                    add("settings", JsonObject().apply {
                        add("servers", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("address", node.host)
                                addProperty("port", node.port)
                                // Unlike the other branches, Trojan reads the password only from
                                // node.password, with no protocolSettings fallback.
                                addProperty("password", node.password)
                            })
                        })
                    })
                    add("streamSettings", buildStreamSettings(node))
                }
                else -> {
                    // SS (Shadowsocks)
                    addProperty("protocol", "shadowsocks")
                    // Fallback order: cipher, then method, then node.security, then the literal
                    // default. Example: protocolSettings {"method":"aes-256-gcm"} with security
                    // null gives aes-256-gcm, and no source at all gives chacha20-ietf-poly1305.
                    // This branch adds no streamSettings.
                    val cipher = protocolSetting(node, "cipher")
                        ?: protocolSetting(node, "method")
                        ?: node.security
                        ?: "chacha20-ietf-poly1305"
                    // node.password wins over a password in protocolSettings.
                    val ssPassword = node.password ?: protocolSetting(node, "password")
                    // Both plugin fields are written only when present. plugin_opts is preferred
                    // over pluginOpts.
                    val ssPlugin = protocolSetting(node, "plugin")
                    val ssPluginOpts = protocolSetting(node, "plugin_opts")
                        ?: protocolSetting(node, "pluginOpts")
                    add("settings", JsonObject().apply {
                        add("servers", JsonArray().apply {
                            add(JsonObject().apply {
                                addProperty("address", node.host)
                                addProperty("port", node.port)
                                addProperty("method", cipher)
                                addProperty("password", ssPassword)
                                ssPlugin?.let { addProperty("plugin", it) }
                                ssPluginOpts?.let { addProperty("pluginOpts", it) }
                            })
                        })
                    })
                }
            }
        }
        outbounds.add(proxyOutbound)
        
        // Direct outbound (for China sites in smart mode)
        val directOutbound = JsonObject().apply {
            addProperty("protocol", "freedom")
            addProperty("tag", "direct")
        }
        outbounds.add(directOutbound)
        
        // Block outbound
        val blockOutbound = JsonObject().apply {
            addProperty("protocol", "blackhole")
            addProperty("tag", "block")
        }
        outbounds.add(blockOutbound)
        
        return outbounds
    }
    
    /**
     * Resolves one security mode (tls, reality or none, or another lowercased value) and then adds
     * the matching settings block. A WebSocket block is added when the network is ws.
     */
    private fun buildStreamSettings(node: Node): JsonObject {
        val stream = JsonObject()
        // A null network defaults to tcp.
        stream.addProperty("network", node.network ?: "tcp")

        // A VMess node's security names its cipher (see the vmess user above), so its tls flag
        // alone decides the stream security.
        var security = if (node.type.equals("vmess", ignoreCase = true)) null else protocolSetting(node, "security") ?: node.security
        val flow = protocolSetting(node, "flow")
        val sni = protocolSetting(node, "sni") ?: protocolSetting(node, "serverName")
        // Each value tries several alias keys in turn, and the first non-null one wins. Through
        // findSetting, each alias is also looked up inside nested reality objects.
        val publicKey = protocolSetting(node, "pbk")
            ?: protocolSetting(node, "publicKey")
            ?: protocolSetting(node, "public_key")
            ?: protocolSetting(node, "reality_public_key")
        val shortId = protocolSetting(node, "sid")
            ?: protocolSetting(node, "shortId")
            ?: protocolSetting(node, "short_id")
            ?: protocolSetting(node, "reality_short_id")
        val fingerprint = protocolSetting(node, "fp")
            ?: protocolSetting(node, "fingerprint")
        val spiderX = protocolSetting(node, "spx") ?: protocolSetting(node, "spiderX")

        // Checks run in order, so a value containing "reality" wins over one that also contains
        // "tls". Examples: "REALITY" gives reality, "xtls" gives tls, and "auto" passes through as
        // "auto". A null or empty value falls back to node.tls == 1, which is the only rule that
        // applies to VMess.
        security = when {
            security?.lowercase()?.contains("reality") == true -> "reality"
            security?.lowercase()?.contains("tls") == true -> "tls"
            security?.lowercase()?.contains("none") == true -> "none"
            !security.isNullOrEmpty() -> security.lowercase()
            node.tls == 1 -> "tls"
            else -> "none"
        }

        // An upgrade from none happens only when the flow mentions xtls and a public key exists.
        // Example: flow "xtls-rprx-vision" with pbk set and no security value resolves to reality.
        if (security == "none" && flow?.contains("xtls", ignoreCase = true) == true) {
            if (!publicKey.isNullOrEmpty()) {
                security = "reality"
            }
        }

        stream.addProperty("security", security)

        // Modes other than tls and reality, such as none or an unrecognized value, get no
        // TLS-style settings block.
        when (security) {
            "tls" -> {
                // The SNI falls back to the node host. If both are empty, tlsSettings is omitted.
                val serverName = sni ?: node.host
                if (!serverName.isNullOrEmpty()) {
                    stream.add("tlsSettings", JsonObject().apply {
                        addProperty("serverName", serverName)
                    })
                }
            }
            "reality" -> {
                // Without a public key REALITY cannot work, so fall back to plain TLS
                if (publicKey.isNullOrEmpty()) {
                    // addProperty replaces the "security" value written earlier, so the output
                    // says tls, not reality.
                    stream.addProperty("security", "tls")
                    val serverName = sni ?: node.host
                    if (!serverName.isNullOrEmpty()) {
                        stream.add("tlsSettings", JsonObject().apply {
                            addProperty("serverName", serverName)
                        })
                    }
                } else stream.add("realitySettings", JsonObject().apply {
                    // In realitySettings, serverName comes only from an explicit sni or serverName
                    // setting, never from node.host. Each field is written only when non-empty.
                    if (!sni.isNullOrEmpty()) {
                        addProperty("serverName", sni)
                    }
                    if (!publicKey.isNullOrEmpty()) {
                        addProperty("publicKey", publicKey)
                    }
                    if (!shortId.isNullOrEmpty()) {
                        addProperty("shortId", shortId)
                    }
                    if (!fingerprint.isNullOrEmpty()) {
                        addProperty("fingerprint", fingerprint)
                    }
                    if (!spiderX.isNullOrEmpty()) {
                        addProperty("spiderX", spiderX)
                    }
                })
            }
        }

        // The comparison is exact and case-sensitive, so "WS" or other transports such as grpc get
        // no transport settings block.
        if (node.network == "ws") {
            stream.add("wsSettings", JsonObject().apply {
                addProperty("path", node.path ?: "/")
                // The Host header comes only from protocolSettings, and the header object is left
                // out when no host is set.
                val host = protocolSetting(node, "host")
                if (!host.isNullOrEmpty()) {
                    add("headers", JsonObject().apply {
                        addProperty("Host", host)
                    })
                }
            })
        }

        return stream
    }

    /**
     * String primitives are returned as stored. Numbers and booleans are turned into text (443
     * gives "443", true gives "true"). Objects and arrays come back as JSON text, and an explicit
     * JSON null, which is not a primitive, comes back as the text null. The result is null when
     * there are no settings or the key is absent.
     */
    private fun protocolSetting(node: Node, key: String): String? {
        val settings = node.protocolSettings ?: return null
        val element = findSetting(settings, key) ?: return null
        return if (element.isJsonPrimitive) {
            val primitive = element.asJsonPrimitive
            if (primitive.isString) primitive.asString else primitive.toString()
        } else {
            Gson().toJson(element)
        }
    }

    /**
     * Lookup order is the top level, then "reality", then "realitySettings", and the first hit
     * wins. A top-level key therefore shadows the same key nested below. The search applies to
     * every key, not only REALITY fields; a flow stored under "reality" is found too.
     */
    private fun findSetting(settings: JsonObject, key: String): JsonElement? {
        val direct = settings.get(key)
        if (direct != null) return direct
        val realityObj = settings.get("reality")
        if (realityObj != null && realityObj.isJsonObject) {
            val realityJson = realityObj.asJsonObject
            val realityValue = realityJson.get(key)
            if (realityValue != null) return realityValue
        }
        val realitySettingsObj = settings.get("realitySettings")
        if (realitySettingsObj != null && realitySettingsObj.isJsonObject) {
            val realitySettingsJson = realitySettingsObj.asJsonObject
            val realitySettingValue = realitySettingsJson.get(key)
            if (realitySettingValue != null) return realitySettingValue
        }
        return null
    }

    /**
     * A non-null node.uuid is used even if blank; the callers then reject it rather than trying
     * the settings aliases.
     */
    private fun resolveUuid(node: Node): String? {
        return node.uuid
            ?: protocolSetting(node, "id")
            ?: protocolSetting(node, "uuid")
            ?: protocolSetting(node, "userId")
            ?: protocolSetting(node, "user_id")
    }

    /**
     * Smart mode becomes global only when the data files are missing. Any mode other than smart
     * gets an empty rule list, so all traffic goes to the proxy outbound. Only global uses AsIs;
     * every other mode, for example "direct", gets IPIfNonMatch.
     */
    private fun generateRoutingConfig(mode: String): JsonObject {
        val routing = JsonObject()
        val resolvedMode = if (mode == "smart" && !hasRoutingResources()) {
            "global"
        } else {
            mode
        }
        routing.addProperty("domainStrategy", if (resolvedMode == "global") "AsIs" else "IPIfNonMatch")
        
        val rules = if (resolvedMode == "smart") {
            generateSmartRoutingRules().toMutableList()
        } else {
            mutableListOf<JsonObject>()
        }
        // A list of JsonObject serializes to a JsonArray of those objects.
        routing.add("rules", Gson().toJsonTree(rules))
        
        return routing
    }
    
    /**
     * Builds one rule per code, with the code placed in ip or domain by its prefix and the other
     * array left empty. Example: "geoip:cn" gives ip ["geoip:cn"] and domain [], and "geosite:cn"
     * gives ip [] and domain ["geosite:cn"].
     */
    private fun generateSmartRoutingRules(): List<JsonObject> {
        val rules = mutableListOf<JsonObject>()
        
        // LAN and China sites go direct
        val directCodes = listOf("geoip:private", "geoip:cn", "geosite:cn")
        directCodes.forEach { code ->
            rules.add(JsonObject().apply {
                addProperty("type", "field")
                add("ip", if (code.startsWith("geoip:")) JsonArray().apply { add(code) } else JsonArray())
                add("domain", if (code.startsWith("geosite:")) JsonArray().apply { add(code) } else JsonArray())
                addProperty("outboundTag", "direct")
            })
        }
        
        // Everything else goes through proxy (default)
        
        return rules
    }

    /**
     * Both files must sit in the same directory. filesDir/xray is checked before nativeLibraryDir,
     * and geoip.dat in one place with geosite.dat in the other counts as missing.
     */
    private fun hasRoutingResources(): Boolean {
        val baseDir = File(context.filesDir, "xray")
        val geoipFile = File(baseDir, "geoip.dat")
        val geositeFile = File(baseDir, "geosite.dat")
        if (geoipFile.exists() && geositeFile.exists()) {
            return true
        }
        val nativeDir = File(context.applicationInfo.nativeLibraryDir)
        val nativeGeoip = File(nativeDir, "geoip.dat")
        val nativeGeosite = File(nativeDir, "geosite.dat")
        return nativeGeoip.exists() && nativeGeosite.exists()
    }
    
    /**
     * Identical to generateConfig apart from the inbounds, so it throws on the same bad VMess or
     * VLESS nodes and applies the same routing fallback.
     */
    fun generateVpnConfig(node: Node, mode: String = "smart", tunFd: Int? = null): String {
        val config = JsonObject()
        
        // Log configuration
        config.add("log", generateLogConfig())
        
        // DNS configuration
        config.add("dns", generateDnsConfig())
        
        // Inbounds (SOCKS5, HTTP and TUN interface)
        config.add("inbounds", generateVpnInboundsConfig(tunFd))
        
        // Outbounds
        config.add("outbounds", generateOutboundsConfig(node))
        
        // Routing rules
        config.add("routing", generateRoutingConfig(mode))
        
        return Gson().toJson(config)
    }
    
    /**
     * The SOCKS and HTTP inbounds match generateInboundsConfig, so a port change there must be
     * made here too.
     */
    private fun generateVpnInboundsConfig(tunFd: Int?): JsonArray {
        val inbounds = JsonArray()
        
        // SOCKS5 inbound
        val socksInbound = JsonObject().apply {
            addProperty("port", 10808)
            addProperty("protocol", "socks")
            addProperty("listen", "127.0.0.1")
            add("settings", JsonObject().apply {
                addProperty("udp", true)
            })
            add("sniffing", JsonObject().apply {
                addProperty("enabled", true)
                add("destOverride", JsonArray().apply {
                    add("http")
                    add("tls")
                })
            })
        }
        inbounds.add(socksInbound)
        
        // HTTP inbound
        val httpInbound = JsonObject().apply {
            addProperty("port", 10809)
            addProperty("protocol", "http")
            addProperty("listen", "127.0.0.1")
        }
        inbounds.add(httpInbound)
        
        // TUN inbound
        val tunInbound = JsonObject().apply {
            // The TUN inbound uses a /30 address and an MTU of 1280. Its "tun-in" tag is not used
            // by any routing rule built here, so its traffic follows the default proxy outbound or
            // the smart rules.
            addProperty("port", 10810)
            addProperty("protocol", "tun")
            addProperty("tag", "tun-in")
            add("settings", JsonObject().apply {
                addProperty("address", "172.19.0.1/30")
                addProperty("mtu", 1280)
                // The fd is written only for a non-null, non-negative descriptor. Passing null or
                // -1 leaves the key out.
                if (tunFd != null && tunFd >= 0) {
                    addProperty("fd", tunFd)
                }
            })
            add("sniffing", JsonObject().apply {
                addProperty("enabled", true)
                add("destOverride", JsonArray().apply {
                    add("http")
                    add("tls")
                })
            })
        }
        inbounds.add(tunInbound)
        
        return inbounds
    }
}
