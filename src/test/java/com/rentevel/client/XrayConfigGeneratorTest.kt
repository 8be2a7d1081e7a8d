/*
 * Checks the JSON that XrayConfigGenerator writes under Robolectric: the proxy outbound for each
 * protocol, reality against TLS stream security, routing by mode and by whether the geo files
 * exist, and the tun inbound's descriptor. Each test builds a Node with settings parsed from JSON,
 * runs generateVpnConfig and walks the parsed result with small path helpers. A missing key makes
 * those helpers throw, so every path read also checks that the key exists.
 */
package com.rentevel.client

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.rentevel.client.core.XrayConfigGenerator
import com.rentevel.client.model.Node
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class XrayConfigGeneratorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uuid = "b81e07d4-2c6f-4e93-a5d8-0f7c3e91b264"

    @Before
    fun device() {
        // A device always names the native library folder, where the generator also looks for geo files.
        app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib").path
    }

    /**
     * mode defaults to smart and fd to null, the case without a tun descriptor.
     */
    private fun config(node: Node, mode: String = "smart", fd: Int? = null) =
        JsonParser.parseString(XrayConfigGenerator(app).generateVpnConfig(node, mode, fd)).asJsonObject

    private fun proxy(node: Node) = config(node)["outbounds"].asJsonArray[0].asJsonObject

    /**
     * Follows nested objects key by key: obj("a", "b") is this["a"]["b"].
     */
    private fun JsonObject.obj(vararg path: String) = path.fold(this) { o, key -> o[key].asJsonObject }

    /**
     * The first entry of a settings array such as vnext or servers.
     */
    private fun JsonObject.first(key: String) = obj("settings")[key].asJsonArray[0].asJsonObject

    private fun settings(json: String) = JsonParser.parseString(json).asJsonObject

    /**
     * Host node.test and port 443 stay fixed; only type, uuid, the tls flag and the settings vary.
     */
    private fun node(type: String, settings: String = "{}", uuid: String? = null, tls: Int? = null) =
        Node("1", "n", "node.test", 443, type, uuid = uuid, tls = tls, protocolSettings = settings(settings))

    @Test
    fun eachProtocolWritesTheProxyOutboundFirst() {
        val vmess = config(node("vmess", uuid = uuid))["outbounds"].asJsonArray
        // The proxy outbound comes first, then direct and block.
        assertEquals(listOf("proxy", "direct", "block"), vmess.map { it.asJsonObject["tag"].asString })
        val vmessUser = vmess[0].asJsonObject.first("vnext")["users"].asJsonArray[0].asJsonObject
        // With no cipher named, vmess gets alterId 0 and security auto.
        assertEquals(listOf(uuid, "0", "auto"), listOf("id", "alterId", "security").map { vmessUser[it].asString })

        // A vless uuid may come from the settings; flow comes from them too.
        val vless = proxy(node("vless", """{"id":"$uuid","flow":"xtls-rprx-vision"}""")).first("vnext")
        val vlessUser = vless["users"].asJsonArray[0].asJsonObject
        // A vless user always carries encryption none next to the id and flow.
        assertEquals(listOf(uuid, "none", "xtls-rprx-vision"), listOf("id", "encryption", "flow").map { vlessUser[it].asString })
        assertEquals("node.test", vless["address"].asString)

        // A vmess security names the cipher; the tls flag alone turns TLS on.
        val vmessTls = proxy(node("vmess", uuid = uuid, tls = 1).copy(security = "aes-128-gcm"))
        assertEquals("aes-128-gcm", vmessTls.first("vnext")["users"].asJsonArray[0].asJsonObject["security"].asString)
        // With the tls flag and no sni in the settings, the server name falls back to the node
        // host.
        assertEquals("node.test", vmessTls.obj("streamSettings", "tlsSettings")["serverName"].asString)

        val trojan = proxy(node("trojan", tls = 1).copy(password = "pw"))
        assertEquals("pw", trojan.first("servers")["password"].asString)
        assertEquals("node.test", trojan.obj("streamSettings", "tlsSettings")["serverName"].asString)

        // Any other type is shadowsocks, its cipher read from "method".
        val ss = proxy(node("ss", """{"method":"aes-128-gcm","password":"secret"}"""))
        assertEquals("shadowsocks", ss["protocol"].asString)
        assertEquals(listOf("aes-128-gcm", "secret"), listOf("method", "password").map { ss.first("servers")[it].asString })

        // A vless node with no uuid on the node or in its settings throws, with invalid_uuid as
        // the message.
        val missing = assertThrows(IllegalArgumentException::class.java) { config(node("vless")) }
        assertEquals("invalid_uuid", missing.message)
    }

    @Test
    fun realityNeedsAPublicKeyElseFallsBackToTls() {
        // sni, fp and the reality object become serverName, fingerprint, publicKey and shortId.
        val realitySettings = """{"security":"reality","sni":"sni.test","fp":"chrome","reality":{"publicKey":"PK","shortId":"ab"}}"""
        val reality = proxy(node("vless", realitySettings, uuid)).obj("streamSettings")
        assertEquals("reality", reality["security"].asString)
        // The whole object is compared, so an extra or missing field fails the test.
        assertEquals(
            settings("""{"serverName":"sni.test","publicKey":"PK","shortId":"ab","fingerprint":"chrome"}"""),
            reality["realitySettings"]
        )

        // Reality without a public key becomes TLS, with the node host as server name.
        val noKey = proxy(node("vless", """{"security":"reality"}""", uuid)).obj("streamSettings")
        assertEquals("tls", noKey["security"].asString)
        assertEquals("node.test", noKey.obj("tlsSettings")["serverName"].asString)
        assertFalse(noKey.has("realitySettings"))

        // An xtls flow with a public key turns "none" into reality.
        val xtls = proxy(node("vless", """{"security":"none","flow":"xtls-rprx-vision","pbk":"PK"}""", uuid)).obj("streamSettings")
        // pbk at the top of the settings serves as the public key.
        assertEquals("PK", xtls.obj("realitySettings")["publicKey"].asString)
    }

    @Test
    fun routingFollowsTheModeAndTheTunInboundCarriesTheDescriptor() {
        val vless = node("vless", uuid = uuid)
        // Pairs the domain strategy with the rule array.
        fun routing(mode: String) = config(vless, mode).obj("routing").let { it["domainStrategy"].asString to it["rules"].asJsonArray }

        // Without geo files smart routing has no rules to use and behaves as global.
        assertEquals("AsIs" to 0, routing("smart").let { it.first to it.second.size() })
        // Empty files under filesDir/xray are enough to switch smart routing on.
        File(app.filesDir, "xray").apply { mkdirs(); File(this, "geoip.dat").writeText(""); File(this, "geosite.dat").writeText("") }
        val (strategy, rules) = routing("smart")
        assertEquals("IPIfNonMatch", strategy)
        // Three rules, all to direct, listing geoip:private, geoip:cn and geosite:cn in that
        // order; the flatMap reads both ip and domain from each rule, so every rule must carry
        // both arrays.
        assertEquals(
            listOf("geoip:private", "geoip:cn", "geosite:cn"),
            rules.map { it.asJsonObject.also { r -> assertEquals("direct", r["outboundTag"].asString) } }
                .flatMap { (it["ip"].asJsonArray + it["domain"].asJsonArray).map { code -> code.asString } }
        )
        // Global stays AsIs with no rules even with the geo files present.
        assertEquals("AsIs" to 0, routing("global").let { it.first to it.second.size() })

        // Exactly one inbound is tun, and with fd 7 its settings gain fd beside address and mtu.
        val tun = config(vless, fd = 7)["inbounds"].asJsonArray.map { it.asJsonObject }.single { it["protocol"].asString == "tun" }
        // The whole settings object is compared, so nothing else may appear in it.
        assertEquals(settings("""{"address":"172.19.0.1/30","mtu":1280,"fd":7}"""), tun["settings"])
        // Without an fd, the third inbound's settings carry no fd key.
        assertFalse(config(vless)["inbounds"].asJsonArray[2].asJsonObject.obj("settings").has("fd"))
    }
}
