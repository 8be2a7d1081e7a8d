/*
 * Serves as the app's data layer: it calls the remote panel API, turns loosely typed JSON replies
 * into model objects, and keeps session, cache and settings state on the device. Login stores auth
 * data, token and device identity in the DataStore. Every later authenticated call reads that auth
 * data first, builds a Bearer header from it, and fails early with a not-logged-in message when it
 * is absent. Node lists go through parseNodeList, which fills missing uuid and Reality fields from
 * values cached by scraping the subscription URL; they are then merged with a stored latency map
 * and cached for offline fallback. Settings live in SharedPreferences, and logout clears both
 * stores.
 */
package com.rentevel.client.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.rentevel.client.R
import com.rentevel.client.model.Device
import com.rentevel.client.model.InviteCode
import com.rentevel.client.model.LoginRequest
import com.rentevel.client.model.LoginResponse
import com.rentevel.client.model.Node
import com.rentevel.client.model.Notification
import com.rentevel.client.model.User
import com.rentevel.client.network.DevicePingRequest
import com.rentevel.client.network.RetrofitClient
import com.rentevel.client.network.RevokeDeviceRequest
import com.rentevel.client.utils.DeviceUtils
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Uses two stores: the DataStore reached through context.dataStore holds session data and the
 * global-mode flag, while the private app_prefs SharedPreferences file holds caches, settings, the
 * saved email and the last-read notification id.
 */
class AppRepository(private val context: Context) {
    private val apiService = RetrofitClient.apiService
    /**
     * app_prefs holds the node list, latency map, user uuid, subscription params and all settings;
     * logout clears every one of them.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    
    companion object {
        // These strings are the persisted DataStore key names, so renaming one leaves values
        // already written under the old name unreachable; they are internal so other classes in
        // the module can read the same entries.
        internal val AUTH_DATA_KEY = stringPreferencesKey("auth_data")
        internal val TOKEN_KEY = stringPreferencesKey("token")
        internal val USER_ID_KEY = stringPreferencesKey("user_id")
        internal val DEVICE_ID_KEY = stringPreferencesKey("device_id")
        internal val DEVICE_NAME_KEY = stringPreferencesKey("device_name")
        internal val API_BASE_URL_KEY = stringPreferencesKey("api_base_url")
        internal val GLOBAL_MODE_KEY = booleanPreferencesKey("global_mode")
        // Matched as plain substrings of the server's login error text; a match on any one of them
        // shows the device-limit alert whatever the HTTP code was.
        private val DEVICE_LIMIT_MESSAGE_KEYWORDS = listOf(
            "设备数量已达到限制",
            "设备数量限制",
            "注销一台设备"
        )
    }

    /**
     * Emits false until a value has been written, and emits again on every later DataStore change.
     */
    val isGlobalMode: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[GLOBAL_MODE_KEY] ?: false
    }

    /**
     * The DataStore edit is awaited before the SharedPreferences write, so both stores end up
     * holding the same choice: true gives "global", false gives "smart".
     */
    suspend fun setGlobalMode(isGlobal: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[GLOBAL_MODE_KEY] = isGlobal
        }
        // VpnService and the settings screens read the mode from connection_mode.
        saveConnectionMode(if (isGlobal) "global" else "smart")
    }

    /**
     * Sends the device id and name along with the credentials. On a success status it stores auth
     * data, token, device info and email before returning; a success reply whose data is null
     * still returns success but stores nothing. Non-success replies become localized messages via
     * the two helpers below, and thrown exceptions, network errors included, are returned as
     * Result.failure unchanged.
     */
    suspend fun login(email: String, password: String): Result<LoginResponse> {
        return try {
            val deviceId = DeviceUtils.getDeviceId(context)
            val deviceName = DeviceUtils.getDeviceName()
            val request = LoginRequest(email, password, deviceId, deviceName)
            val response = apiService.login(request)
            Log.d("AppRepository", "Login response code: ${response.code()}")
            if (response.isSuccessful && response.body()?.status == "success") {
                Log.d("AppRepository", "Login successful")
                val authData = response.body()?.data
                if (authData != null) {
                    saveAuthData(authData.auth_data)
                    saveToken(authData.token)
                    saveDeviceInfo(deviceId, deviceName)
                    saveLoginEmail(email)
                }
                // The body cannot be null here, because the status check above only passes when a
                // body is present.
                Result.success(response.body()!!)
            } else {
                val errorMessage = extractLoginErrorMessage(response)
                val localizedError = mapLoginErrorMessage(response.code(), errorMessage)
                Log.e("AppRepository", "Login failed: $localizedError")
                Result.failure(Exception(localizedError))
            }
        } catch (e: Exception) {
            Log.e("AppRepository", "Login exception", e)
            Result.failure(e)
        }
    }

    /**
     * Prefers a non-blank message from the parsed body. Otherwise it reads the raw error body and
     * takes a top-level "message" string from it. It returns null when that body is blank, is not
     * a JSON object, or fails to parse: {"message":"x"} gives x, while [1] or plain text gives
     * null.
     */
    private fun extractLoginErrorMessage(response: Response<LoginResponse>): String? {
        val bodyMessage = response.body()?.message
        if (!bodyMessage.isNullOrBlank()) return bodyMessage
        val rawError = runCatching { response.errorBody()?.string() }.getOrNull()
        if (rawError.isNullOrBlank()) return null
        return runCatching {
            val element = JsonParser.parseString(rawError)
            if (element.isJsonObject) {
                element.asJsonObject.get("message")?.asString?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * The device-limit check runs before the code mapping, so a 400 whose text contains a keyword
     * still shows the device-limit alert. Codes 400, 401, 422 and 500 map to fixed strings and
     * ignore the server text. Any other code shows the server text, or a generic failure string
     * when that text is null or blank.
     */
    private fun mapLoginErrorMessage(code: Int, serverMessage: String?): String {
        val message = serverMessage.orEmpty()
        if (isDeviceLimitError(message)) {
            return context.getString(R.string.login_device_limit_alert)
        }
        return when (code) {
            400 -> context.getString(R.string.login_invalid_credentials)
            401 -> context.getString(R.string.login_unauthorized)
            422 -> context.getString(R.string.login_invalid_email)
            500 -> context.getString(R.string.login_server_busy)
            else -> message.ifBlank { context.getString(R.string.login_generic_failed) }
        }
    }

    private fun isDeviceLimitError(message: String): Boolean {
        return DEVICE_LIMIT_MESSAGE_KEYWORDS.any { keyword ->
            message.contains(keyword)
        }
    }

    private fun saveLoginEmail(email: String) {
        sharedPreferences.edit().putString("user_email", email).apply()
    }

    /**
     * Returns null after logout, since logout clears the whole preferences file.
     */
    fun getSavedEmail(): String? {
        return sharedPreferences.getString("user_email", null)
    }

    /**
     * Returns 0 when no notification has been marked read yet.
     */
    fun getLastReadNotificationId(): Int {
        return sharedPreferences.getInt("last_read_notification_id", 0)
    }

    fun setLastReadNotificationId(notificationId: Int) {
        sharedPreferences.edit().putInt("last_read_notification_id", notificationId).apply()
    }

    /**
     * Blank input or the literal text "null" is ignored, so an already cached uuid is never
     * overwritten by an empty value.
     */
    private fun saveUserUuid(uuid: String?) {
        val normalized = normalizeString(uuid) ?: return
        sharedPreferences.edit().putString("user_uuid", normalized).apply()
    }

    private fun getCachedUserUuid(): String? {
        return normalizeString(sharedPreferences.getString("user_uuid", null))
    }

    /**
     * Each value is stored under "sub_param_" plus its key. Blank values are skipped one by one,
     * and keys missing from params keep whatever was stored before.
     */
    private fun saveSubscribeParams(params: Map<String, String>) {
        if (params.isEmpty()) return
        val editor = sharedPreferences.edit()
        params.forEach { (key, value) ->
            val normalized = normalizeString(value) ?: return@forEach
            editor.putString("sub_param_$key", normalized)
        }
        editor.apply()
    }

    private fun getSubscribeParam(key: String): String? {
        return normalizeString(sharedPreferences.getString("sub_param_$key", null))
    }

    /**
     * Used as the sign that the subscription URL has already been scraped: having either pbk or
     * sid cached is enough.
     */
    private fun hasRealityParamsCached(): Boolean {
        return !getSubscribeParam("pbk").isNullOrEmpty() || !getSubscribeParam("sid").isNullOrEmpty()
    }

    /**
     * After caching the uuid from the payload, it scrapes the subscription URL only when a uuid or
     * the pbk/sid pair is still missing, so that extra HTTP fetch normally happens once. Server
     * error text is used when present; otherwise a localized fallback is returned.
     */
    suspend fun getUserInfo(): Result<User> {
        return try {
            val authData = getAuthData() ?: return Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            val authHeader = buildAuthHeader(authData)
            val response = apiService.getUserInfo(authHeader)
            if (response.isSuccessful && response.body()?.status == "success") {
                val user = response.body()?.data
                if (user != null) {
                    saveUserUuid(user.uuid)
                    // The cache is read again after saving, so a uuid from this payload already
                    // satisfies the first half of the check.
                    if (getCachedUserUuid() == null || !hasRealityParamsCached()) {
                        fetchAndCacheUuidFromSubscribeUrl(user.subscribe_url)
                    }
                    Result.success(user)
                } else {
                    Result.failure(Exception(context.getString(R.string.user_info_fetch_failed)))
                }
            } else {
                val errorMessage = response.body()?.message
                    ?: context.getString(R.string.user_info_fetch_failed)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Follows the same flow as getUserInfo against the subscribe endpoint, with its own fallback
     * messages.
     */
    suspend fun getSubscribe(): Result<User> {
        return try {
            val authData = getAuthData() ?: return Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            val authHeader = buildAuthHeader(authData)
            val response = apiService.getSubscribe(authHeader)
            if (response.isSuccessful && response.body()?.status == "success") {
                val user = response.body()?.data
                if (user != null) {
                    saveUserUuid(user.uuid)
                    if (getCachedUserUuid() == null || !hasRealityParamsCached()) {
                        fetchAndCacheUuidFromSubscribeUrl(user.subscribe_url)
                    }
                    Result.success(user)
                } else {
                    Result.failure(Exception(context.getString(R.string.subscribe_info_fetch_failed)))
                }
            } else {
                val errorMessage = response.body()?.message
                    ?: context.getString(R.string.subscribe_info_fetch_failed)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Before fetching, it tries to fill the uuid and Reality caches so parseNodeList can fall back
     * on them; runCatching swallows any failure there. On success it normalizes availability,
     * merges latencies and caches the result. On an HTTP failure or exception, a non-empty cached
     * list (with latencies reapplied) is returned as success. Only with no cache does the caller
     * get a failure, and a timeout is then mapped to a network-unstable message.
     */
    suspend fun getNodeList(): Result<List<Node>> {
        return try {
            val authData = getAuthData()
            if (authData == null) {
                Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            } else {
                if (getCachedUserUuid() == null || !hasRealityParamsCached()) {
                    runCatching {
                        val user = getSubscribe().getOrNull()
                        if (user != null && user.subscribe_url != null) {
                            fetchAndCacheUuidFromSubscribeUrl(user.subscribe_url)
                        }
                    }
                }
                val authHeader = buildAuthHeader(authData)
                val response = apiService.getServerList(authHeader)
                Log.d("AppRepository", "Response code: ${response.code()}")
                if (response.isSuccessful && response.body()?.status == "success") {
                    val nodes = parseNodeList(response.body()?.data)
                    nodes.forEach { node ->
                        Log.d("AppRepository", "Node ${node.id} ${node.type} protocol_settings=${node.protocolSettings?.toString()}")
                    }
                    // When isOnline is sent, it decides availability: 1 means available and any
                    // other number means unavailable. With no isOnline the node keeps its own
                    // isAvailable. A stored latency applied next overrides this again for that
                    // node.
                    val normalizedNodes = nodes.map { node ->
                        val available = node.isOnline?.let { it == 1 } ?: node.isAvailable
                        node.copy(isAvailable = available)
                    }
                    val mergedNodes = applyLatencyCache(normalizedNodes, getNodeLatencyMap())
                    Log.d("AppRepository", "Nodes fetched: ${nodes.size}")
                    if (mergedNodes.isNotEmpty()) {
                        Log.d("AppRepository", "First node: ${mergedNodes[0].id}")
                    } else {
                        Log.d("AppRepository", "Nodes list is empty")
                    }
                    // The saved list already carries latencies, so the offline fallback shows the
                    // same values as the last good fetch.
                    saveNodeList(mergedNodes)
                    Result.success(mergedNodes)
                } else {
                    // The error body is read here only for the log line.
                    val errorBody = response.errorBody()?.string()
                    Log.e("AppRepository", "Fetch failed: ${response.message()}, Body: $errorBody")
                    val cachedNodes = getCachedNodeList()
                    if (cachedNodes.isNotEmpty()) {
                        val mergedNodes = applyLatencyCache(cachedNodes, getNodeLatencyMap())
                        Result.success(mergedNodes)
                    } else {
                        val errorMessage = response.body()?.message
                            ?: context.getString(R.string.node_list_fetch_failed_with_code, response.code())
                        Result.failure(Exception(errorMessage))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("AppRepository", "Exception fetching nodes", e)
            val cachedNodes = getCachedNodeList()
            if (cachedNodes.isNotEmpty()) {
                Result.success(applyLatencyCache(cachedNodes, getNodeLatencyMap()))
            } else if (e is SocketTimeoutException) {
                Result.failure(Exception(context.getString(R.string.network_unstable)))
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Accepts a bare array, or an object wrapping the array under "data" (checked first) or
     * "nodes". Entries that are not objects, or that lack id, name, host, an integer-parsable
     * port, or a type/protocol, are skipped silently, so one malformed entry never fails the whole
     * list. The flexible converters accept numbers where strings are expected, so an id of 7
     * becomes "7".
     */
    private fun parseNodeList(data: JsonElement?): List<Node> {
        if (data == null) return emptyList()
        val array = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> {
                val obj = data.asJsonObject
                (obj.get("data") as? JsonArray) ?: (obj.get("nodes") as? JsonArray)
            }
            else -> null
        }
        if (array == null) return emptyList()
        val nodes = mutableListOf<Node>()
        for (element in array) {
            if (!element.isJsonObject) continue
            val obj = element.asJsonObject
            val id = toStringFlexible(obj.get("id")) ?: continue
            val name = toStringFlexible(obj.get("name")) ?: continue
            val host = toStringFlexible(obj.get("host")) ?: continue
            val port = toIntFlexible(obj.get("port")) ?: continue
            val type = toStringFlexible(obj.get("type"))
                ?: toStringFlexible(obj.get("protocol"))
                ?: continue
            val country = toStringFlexible(obj.get("country"))
            val password = toStringFlexible(obj.get("password"))
            // protocol_settings may arrive as a nested object or as a JSON string. Either way it
            // is then topped up with top-level node fields and cached subscription params.
            val rawProtocolSettings = parseProtocolSettings(obj.get("protocol_settings"))
            val protocolSettings = mergeProtocolSettings(rawProtocolSettings, obj)
            // The first present candidate wins and is normalized afterwards. A blank top-level
            // uuid therefore stops the search and leads to the fallback below instead of to a
            // settings field.
            val rawNodeUuid = toStringFlexible(obj.get("uuid"))
                ?: toStringFlexible(protocolSettings?.get("id"))
                ?: toStringFlexible(protocolSettings?.get("uuid"))
                ?: toStringFlexible(protocolSettings?.get("userId"))
                ?: toStringFlexible(protocolSettings?.get("user_id"))
            val normalizedNodeUuid = normalizeString(rawNodeUuid)
            // The account uuid cached from the user payload or the subscription URL; it is read
            // from SharedPreferences once per node.
            val fallbackUuid = getCachedUserUuid()
            // VLESS/VMess nodes without their own uuid use the account's uuid
            val resolvedUuid = when {
                !normalizedNodeUuid.isNullOrEmpty() -> normalizedNodeUuid
                // The type check ignores case, so "VLESS" also matches. Other types with no uuid
                // of their own get null.
                type.equals("vless", ignoreCase = true) || type.equals("vmess", ignoreCase = true) -> fallbackUuid
                else -> null
            }
            val network = toStringFlexible(obj.get("network"))
            val security = toStringFlexible(obj.get("security"))
            val path = toStringFlexible(obj.get("path"))
            val tls = toIntFlexible(obj.get("tls"))
            // The snake_case key is preferred. Booleans become 1 or 0 through toIntFlexible, so
            // true counts as online.
            val isOnline = toIntFlexible(obj.get("is_online")) ?: toIntFlexible(obj.get("isOnline"))
            nodes.add(
                Node(
                    id = id,
                    name = name,
                    host = host,
                    port = port,
                    type = type,
                    country = country,
                    password = password,
                    uuid = resolvedUuid,
                    network = network,
                    security = security,
                    path = path,
                    tls = tls,
                    isOnline = isOnline,
                    protocolSettings = protocolSettings
                )
            )
        }
        return nodes
    }

    /**
     * Stores the whole list as Base64-encoded UTF-8 JSON under node_list, replacing the previous
     * list.
     */
    private fun saveNodeList(nodes: List<Node>) {
        val json = gson.toJson(nodes)
        val encoded = Base64.getEncoder().encodeToString(json.toByteArray(StandardCharsets.UTF_8))
        sharedPreferences.edit().putString("node_list", encoded).apply()
    }

    /**
     * Any decode or parse failure, including corrupt Base64, gives an empty list, which callers
     * treat as having no cache.
     */
    private fun getCachedNodeList(): List<Node> {
        return try {
            val encoded = sharedPreferences.getString("node_list", null) ?: return emptyList()
            val decoded = Base64.getDecoder().decode(encoded).toString(StandardCharsets.UTF_8)
            gson.fromJson(decoded, Array<Node>::class.java).toList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * SharedPreferences key holding the node-id-to-latency map as JSON.
     */
    private val nodeLatencyKey = "node_latency_map"
    private val gson = Gson()

    fun saveNodeLatency(nodeId: String, latency: Int) {
        saveNodeLatencies(mapOf(nodeId to latency))
    }

    /**
     * A latency of zero or below counts as a failed test. It is stored for new ids, or where the
     * previous value was also non-positive, but skipped when a positive value already exists:
     * previous 120 with new -1 keeps 120, while previous -1 with new 80 stores 80. The whole map
     * is read, merged and written back in one apply.
     */
    fun saveNodeLatencies(latencies: Map<String, Int>) {
        if (latencies.isEmpty()) return
        val current = getNodeLatencyMap().toMutableMap()
        latencies.forEach { (id, latency) ->
            val previous = current[id]
            // A failed test does not overwrite an earlier successful one
            if (latency <= 0 && previous != null && previous > 0) {
                return@forEach
            }
            current[id] = latency
        }
        sharedPreferences.edit().putString(nodeLatencyKey, gson.toJson(current)).apply()
    
        // Update cached node list
        val oldNodes = getCachedNodeList()
        if (oldNodes.isNotEmpty()) {
            val newNodes = applyLatencyCache(oldNodes, current)
            saveNodeList(newNodes)
        }
    }

    /**
     * The value type is the boxed Integer, because a primitive cannot be a type argument of Map. A
     * missing or malformed JSON string gives an empty map.
     */
    private fun getNodeLatencyMap(): Map<String, Int> {
        return try {
            val json = sharedPreferences.getString(nodeLatencyKey, null) ?: return emptyMap()
            val type = TypeToken.getParameterized(Map::class.java, String::class.java, Int::class.javaObjectType).type
            gson.fromJson<Map<String, Int>>(json, type) ?: emptyMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * A node with a stored latency gets that value, with isAvailable set to latency > 0: 0 or -1
     * marks it unavailable and 85 marks it available. Nodes missing from the map keep their
     * fields, and an empty map returns the input list itself.
     */
    private fun applyLatencyCache(nodes: List<Node>, latencyMap: Map<String, Int>): List<Node> {
        if (latencyMap.isEmpty()) return nodes
        return nodes.map { node ->
            val latency = latencyMap[node.id]
            if (latency == null) {
                node
            } else {
                node.copy(latency = latency, isAvailable = latency > 0)
            }
        }
    }

    /**
     * A null value is written as an empty string rather than removing the key.
     */
    private suspend fun saveAuthData(authData: String?) {
        Log.d("AppRepository", "Saving auth data")
        context.dataStore.edit { preferences ->
            preferences[AUTH_DATA_KEY] = authData ?: ""
        }
        Log.d("AppRepository", "Auth data saved")
    }

    /**
     * Reads one snapshot through first(). Returns null when nothing was saved or after logout.
     */
    suspend fun getAuthData(): String? {
        return context.dataStore.data.map { preferences ->
            preferences[AUTH_DATA_KEY]
        }.first()
    }

    private suspend fun saveToken(token: String?) {
        context.dataStore.edit { preferences ->
            preferences[TOKEN_KEY] = token ?: ""
        }
    }

    suspend fun getToken(): String? {
        return context.dataStore.data.map { preferences ->
            preferences[TOKEN_KEY]
        }.first()
    }

    private suspend fun saveUserId(userId: String) {
        context.dataStore.edit { preferences ->
            preferences[USER_ID_KEY] = userId
        }
    }

    /**
     * Both fields are written in one edit transaction, so they change together.
     */
    private suspend fun saveDeviceInfo(deviceId: String, deviceName: String) {
        context.dataStore.edit { preferences ->
            preferences[DEVICE_ID_KEY] = deviceId
            preferences[DEVICE_NAME_KEY] = deviceName
        }
    }

    suspend fun getDeviceId(): String? {
        return context.dataStore.data.map { preferences ->
            preferences[DEVICE_ID_KEY]
        }.first()
    }

    suspend fun getDeviceName(): String? {
        return context.dataStore.data.map { preferences ->
            preferences[DEVICE_NAME_KEY]
        }.first()
    }

    /**
     * Clears every DataStore entry (including global mode and API base URL) and the whole
     * app_prefs file (settings, caches, saved email and last-read id), not only the session.
     */
    suspend fun logout() {
        context.dataStore.edit { preferences ->
            preferences.clear()
        }
        sharedPreferences.edit().clear().apply()
    }

    suspend fun saveApiBaseUrl(url: String) {
        context.dataStore.edit { preferences ->
            preferences[API_BASE_URL_KEY] = url
        }
    }

    /**
     * Falls back to a built-in default base URL when none has been saved.
     */
    suspend fun getApiBaseUrl(): String {
        return context.dataStore.data.map { preferences ->
            preferences[API_BASE_URL_KEY]
        }.first() ?: "https://panel.example/api/v1/" 
    }

    // --- Settings ---

    private fun buildAuthHeader(authData: String): String {
        // The prefix check ignores case, so no second prefix is added: "bearer abc" is kept as it
        // is, while "abc" becomes "Bearer abc".
        return if (authData.startsWith("Bearer ", ignoreCase = true)) {
            authData
        } else {
            "Bearer $authData"
        }
    }

    fun saveConnectionMode(mode: String) {
        sharedPreferences.edit().putString("connection_mode", mode).apply()
    }

    /**
     * The elvis branch only satisfies the nullable platform return; the default is already
     * "smart".
     */
    fun getConnectionMode(): String {
        return sharedPreferences.getString("connection_mode", "smart") ?: "smart"
    }

    fun saveShowNotification(show: Boolean) {
        sharedPreferences.edit().putBoolean("show_notification", show).apply()
    }

    /**
     * Notifications default to shown, while auto start and bypass below default to off and the log
     * level to "info".
     */
    fun getShowNotification(): Boolean {
        return sharedPreferences.getBoolean("show_notification", true)
    }

    fun saveAutoStart(autoStart: Boolean) {
        sharedPreferences.edit().putBoolean("auto_start", autoStart).apply()
    }

    fun getAutoStart(): Boolean {
        return sharedPreferences.getBoolean("auto_start", false)
    }

    fun saveLogLevel(level: String) {
        sharedPreferences.edit().putString("log_level", level).apply()
    }

    fun getLogLevel(): String {
        return sharedPreferences.getString("log_level", "info") ?: "info"
    }

    fun saveAllowBypass(allow: Boolean) {
        sharedPreferences.edit().putBoolean("allow_bypass", allow).apply()
    }

    fun getAllowBypass(): Boolean {
        return sharedPreferences.getBoolean("allow_bypass", false)
    }

    // --- Devices ---

    suspend fun getDeviceList(): Result<List<Device>> {
        // Success needs both HTTP success and a "success" status; a null data field is turned into
        // the localized fetch-failed message.
        return try {
            val authData = getAuthData()
                ?: return Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            val authHeader = buildAuthHeader(authData)
            val response = apiService.getDeviceList(authHeader)
            if (response.isSuccessful && response.body()?.status == "success") {
                val data = response.body()?.data
                if (data != null) {
                    Result.success(data)
                } else {
                    Result.failure(Exception(context.getString(R.string.device_list_fetch_failed)))
                }
            } else {
                val errorMessage = response.body()?.message
                    ?: context.getString(R.string.device_list_fetch_failed)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * On HTTP success with a success status, it returns the data string, else the body message,
     * else a localized success text. On HTTP success with another status, it returns the body
     * message or a failure text. On HTTP errors it parses a message from the JSON error body,
     * falling back as described below.
     */
    suspend fun revokeDevice(deviceId: String): Result<String> {
        return try {
            val authData = getAuthData()
                ?: return Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            val request = RevokeDeviceRequest(device_id = deviceId)
            val response = apiService.revokeDevice(buildAuthHeader(authData), request)
            if (response.isSuccessful) {
                if (response.body()?.status == "success") {
                    val payloadData = response.body()?.data
                    if (payloadData != null) {
                        Result.success(payloadData)
                    } else {
                        // A blank server message is replaced by the localized success text, in the
                        // same way as a missing one.
                        val message = response.body()?.message?.ifBlank { context.getString(R.string.device_revoke_success) }
                            ?: context.getString(R.string.device_revoke_success)
                        Result.success(message)
                    }
                } else {
                    val errorMessage = response.body()?.message?.takeIf { it.isNotBlank() }
                        ?: context.getString(R.string.device_revoke_failed)
                    Result.failure(Exception(errorMessage))
                }
            } else {
                val rawError = response.errorBody()?.string()
                val parsedMessage = runCatching {
                    if (!rawError.isNullOrBlank()) {
                        val element = JsonParser.parseString(rawError)
                        if (element.isJsonObject) {
                            element.asJsonObject.get("message")?.let { toStringFlexible(it) }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }.getOrNull()
                // The raw error body is shown only when it is short; otherwise fall back to a message by status code
                val errorMessage = when {
                    !parsedMessage.isNullOrBlank() -> parsedMessage
                    // Example: a 404 with an empty body gives the not-found text, and a
                    // 300-character HTML page gives the code-based message. A 40-character
                    // plain-text body is shown as it is.
                    rawError.isNullOrBlank() || rawError.length > 120 -> when (response.code()) {
                        401 -> context.getString(R.string.login_unauthorized)
                        404 -> context.getString(R.string.device_not_found_or_removed)
                        else -> context.getString(R.string.device_revoke_failed_with_code, response.code())
                    }
                    else -> rawError
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Prefers the stored device id and name. When either is missing or blank, freshly computed
     * values are used, and both are written back so later pings send the same identity.
     */
    suspend fun reportDevicePing(): Result<Boolean> {
        return try {
            val authData = getAuthData()
                ?: return Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            val localDeviceId = getDeviceId()?.takeIf { it.isNotBlank() }
            val deviceId = localDeviceId ?: DeviceUtils.getDeviceId(context)
            val localDeviceName = getDeviceName()?.takeIf { it.isNotBlank() }
            val deviceName = localDeviceName ?: DeviceUtils.getDeviceName()
            if (localDeviceId == null || localDeviceName == null) {
                saveDeviceInfo(deviceId, deviceName)
            }
            val authHeader = buildAuthHeader(authData)
            val response = apiService.pingDevice(
                authHeader,
                DevicePingRequest(
                    device_id = deviceId,
                    device_name = deviceName
                )
            )
            if (response.isSuccessful && response.body()?.status == "success") {
                Result.success(true)
            } else {
                val errorMessage = response.body()?.message
                    ?: context.getString(R.string.device_ping_report_failed)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only HTTP success is checked, not the status field; a missing or unrecognized data shape
     * gives an empty list rather than a failure.
     */
    suspend fun fetchInviteCodes(): Result<List<InviteCode>> {
        return try {
            val authData = getAuthData()
                ?: return Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            val response = apiService.fetchInviteCodes(buildAuthHeader(authData))
            if (response.isSuccessful) {
                val data = parseInviteCodes(response.body()?.data)
                Result.success(data)
            } else {
                val errorMessage = response.body()?.message
                    ?: context.getString(R.string.invite_codes_fetch_failed)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Like fetchInviteCodes, only HTTP success is checked and an unrecognized payload gives an
     * empty list.
     */
    suspend fun fetchNotifications(): Result<List<Notification>> {
        return try {
            val authData = getAuthData()
                ?: return Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            val response = apiService.fetchNotifications(buildAuthHeader(authData))
            if (response.isSuccessful) {
                val data = parseNotifications(response.body()?.data)
                Result.success(data)
            } else {
                val errorMessage = response.body()?.message
                    ?: context.getString(R.string.notifications_fetch_failed)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Accepts a bare array, an object with an array under "data", or one more level of nesting as
     * data.data. Other shapes give an empty list, and missing fields default to 0 or empty text.
     */
    private fun parseNotifications(data: JsonElement?): List<Notification> {
        if (data == null) return emptyList()
        val array = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> {
                val obj = data.asJsonObject
                if (obj.has("data") && obj["data"].isJsonArray) {
                    obj["data"].asJsonArray
                } else if (obj.has("data") && obj["data"].isJsonObject) {
                    val innerObj = obj["data"].asJsonObject
                    if (innerObj.has("data") && innerObj["data"].isJsonArray) {
                        innerObj["data"].asJsonArray
                    } else null
                } else null
            }
            else -> null
        }
        if (array == null) return emptyList()
        val list = mutableListOf<Notification>()
        for (element in array) {
            if (!element.isJsonObject) continue
            val obj = element.asJsonObject
            // Entries without an id all get 0, which compares as never newer than a stored
            // last-read id of 0.
            val id = toIntFlexible(obj.get("id")) ?: 0
            val title = toStringFlexible(obj.get("title")) ?: ""
            val content = toStringFlexible(obj.get("content")) ?: ""
            var createdAt = toStringFlexible(obj.get("created_at"))
            if (createdAt != null) {
                // Unix timestamps in seconds are turned into a readable date
                try {
                    // Only all-digit text is treated as Unix seconds and multiplied by 1000 for
                    // Date; other text, such as an already formatted date, is kept as sent. The
                    // output uses the device locale and time zone.
                    val timestamp = createdAt.toLongOrNull()
                    if (timestamp != null) {
                        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        createdAt = formatter.format(Date(timestamp * 1000))
                    }
                } catch (e: Exception) {}
            }
            list.add(Notification(id, title, content, createdAt))
        }
        return list
    }

    /**
     * Accepts a bare array or an object with the array under "codes". Entries with neither code
     * nor invite_code are skipped; a missing id, status or created_at defaults to 0, and
     * updated_at stays null.
     */
    private fun parseInviteCodes(data: JsonElement?): List<InviteCode> {
        if (data == null) return emptyList()
        val codesArray: JsonArray? = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> data.asJsonObject.get("codes") as? JsonArray
            else -> null
        }
        if (codesArray == null) return emptyList()

        val codes = mutableListOf<InviteCode>()
        for (element in codesArray) {
            if (!element.isJsonObject) continue
            val obj = element.asJsonObject
            val id = toIntFlexible(obj.get("id")) ?: 0
            val code = toStringFlexible(obj.get("code"))
                ?: toStringFlexible(obj.get("invite_code"))
                ?: continue
            val status = toIntFlexible(obj.get("status")) ?: 0
            val createdAt = toLongFlexible(obj.get("created_at")) ?: 0L
            val updatedAt = toLongFlexible(obj.get("updated_at"))
            codes.add(
                InviteCode(
                    id = id,
                    code = code,
                    status = status,
                    created_at = createdAt,
                    updated_at = updatedAt
                )
            )
        }
        return codes
    }

    /**
     * Booleans become 1 or 0 and numbers are truncated, so 3.9 gives 3. Strings must be exact
     * integer text: "42" gives 42, while "4.2" or " 42" give null. JsonNull, objects and arrays
     * give null.
     */
    private fun toIntFlexible(element: JsonElement?): Int? {
        if (element == null || !element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return when {
            primitive.isBoolean -> if (primitive.asBoolean) 1 else 0
            primitive.isNumber -> primitive.asNumber.toInt()
            primitive.isString -> primitive.asString.toIntOrNull()
            else -> null
        }
    }

    /**
     * Same rules as toIntFlexible with a Long result, so seconds-based timestamps beyond the Int
     * range still fit.
     */
    private fun toLongFlexible(element: JsonElement?): Long? {
        if (element == null || !element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return when {
            primitive.isBoolean -> if (primitive.asBoolean) 1L else 0L
            primitive.isNumber -> primitive.asNumber.toLong()
            primitive.isString -> primitive.asString.toLongOrNull()
            else -> null
        }
    }

    /**
     * Numbers become their text and booleans become "true" or "false". JsonNull, objects and
     * arrays give null, and strings are returned without trimming.
     */
    private fun toStringFlexible(element: JsonElement?): String? {
        if (element == null || !element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return when {
            primitive.isString -> primitive.asString
            primitive.isNumber -> primitive.asNumber.toString()
            primitive.isBoolean -> primitive.asBoolean.toString()
            else -> null
        }
    }

    /**
     * Trims, then maps empty text or the exact text "null" to null: " null " gives null, " abc "
     * gives "abc", and "NULL" is kept because the check is case-sensitive.
     */
    private fun normalizeString(value: String?): String? {
        val trimmed = value?.trim()
        return if (trimmed.isNullOrEmpty() || trimmed == "null") null else trimmed
    }

    /**
     * An object is returned as the same instance, which is why the merge copies it. A string
     * holding a JSON object is parsed; any other value, or a parse failure, gives null.
     */
    private fun parseProtocolSettings(settings: JsonElement?): JsonObject? {
        if (settings == null) return null
        if (settings.isJsonObject) {
            return settings.asJsonObject
        }
        if (settings.isJsonPrimitive && settings.asJsonPrimitive.isString) {
            return try {
                val parsed = JsonParser.parseString(settings.asString)
                if (parsed.isJsonObject) parsed.asJsonObject else null
            } catch (e: Exception) {
                null
            }
        }
        return null
    }

    /**
     * Works on a deep copy so the response's JSON tree is left as it is. Keys already in the
     * settings win, then top-level node fields, then cached subscription params, and blank values
     * are never added. Where several source spellings feed one key, the first present one wins:
     * server_name, then servername, then serverName. Returns null rather than an empty object when
     * nothing was found.
     */
    private fun mergeProtocolSettings(existing: JsonObject?, obj: JsonObject): JsonObject? {
        val merged = existing?.deepCopy() ?: JsonObject()

        // Adds a key only when it is absent and the value is non-blank after normalizing, which is
        // what makes the call order below a priority order.
        fun putIfMissing(target: JsonObject, key: String, value: String?) {
            val normalized = normalizeString(value) ?: return
            if (!target.has(key)) {
                target.addProperty(key, normalized)
            }
        }

        putIfMissing(merged, "security", toStringFlexible(obj.get("security")))
        putIfMissing(merged, "flow", toStringFlexible(obj.get("flow")))
        putIfMissing(merged, "sni", toStringFlexible(obj.get("sni")))
        putIfMissing(merged, "serverName", toStringFlexible(obj.get("server_name")))
        putIfMissing(merged, "serverName", toStringFlexible(obj.get("servername")))
        putIfMissing(merged, "serverName", toStringFlexible(obj.get("serverName")))
        putIfMissing(merged, "pbk", toStringFlexible(obj.get("pbk")))
        putIfMissing(merged, "publicKey", toStringFlexible(obj.get("public_key")))
        putIfMissing(merged, "publicKey", toStringFlexible(obj.get("publicKey")))
        putIfMissing(merged, "sid", toStringFlexible(obj.get("sid")))
        putIfMissing(merged, "shortId", toStringFlexible(obj.get("short_id")))
        putIfMissing(merged, "shortId", toStringFlexible(obj.get("shortid")))
        putIfMissing(merged, "fp", toStringFlexible(obj.get("fp")))
        putIfMissing(merged, "fingerprint", toStringFlexible(obj.get("fingerprint")))
        putIfMissing(merged, "spx", toStringFlexible(obj.get("spx")))
        putIfMissing(merged, "spiderX", toStringFlexible(obj.get("spiderx")))

        // Cached subscription params fill gaps last, so a node with its own pbk keeps it while one
        // without gets the cached value. Cached pbk, sid, fp and spx fill both their short and
        // long key names.
        putIfMissing(merged, "security", getSubscribeParam("security"))
        putIfMissing(merged, "flow", getSubscribeParam("flow"))
        putIfMissing(merged, "sni", getSubscribeParam("sni"))
        putIfMissing(merged, "serverName", getSubscribeParam("serverName"))
        putIfMissing(merged, "pbk", getSubscribeParam("pbk"))
        putIfMissing(merged, "publicKey", getSubscribeParam("pbk"))
        putIfMissing(merged, "sid", getSubscribeParam("sid"))
        putIfMissing(merged, "shortId", getSubscribeParam("sid"))
        putIfMissing(merged, "fp", getSubscribeParam("fp"))
        putIfMissing(merged, "fingerprint", getSubscribeParam("fp"))
        putIfMissing(merged, "spx", getSubscribeParam("spx"))
        putIfMissing(merged, "spiderX", getSubscribeParam("spx"))

        return if (merged.entrySet().isEmpty()) null else merged
    }

    /**
     * A blank URL or a failed fetch leaves the caches as they are; the uuid is saved only when the
     * scraped line had one.
     */
    private suspend fun fetchAndCacheUuidFromSubscribeUrl(subscribeUrl: String?) {
        val url = normalizeString(subscribeUrl) ?: return
        val info = extractSubscriptionInfo(url) ?: return
        info.uuid?.let { saveUserUuid(it) }
        saveSubscribeParams(info.params)
    }

    /**
     * Runs on the IO dispatcher with 8-second connect and read timeouts, reads the whole body and
     * always disconnects. The first vless line that parses wins, and any exception gives null,
     * including the IOException that HttpURLConnection raises for error status codes.
     */
    private suspend fun extractSubscriptionInfo(subscribeUrl: String): SubscriptionInfo? = withContext(Dispatchers.IO) {
        try {
            val url = java.net.URL(subscribeUrl)
            val connection = (url.openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                instanceFollowRedirects = true
            }
            val content = try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }

            val decoded = decodeSubscriptionContent(content)
            val lines = decoded.lines().filter { it.contains("vless://") }
            for (line in lines) {
                // Returns from the whole withContext block with the first parsed result.
                parseVlessLine(line)?.let { return@withContext it }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Text that already contains "://" is treated as plain and returned. Otherwise it tries
     * standard Base64, then URL-safe Base64 (which accepts - and _), and returns the input
     * unchanged when both fail.
     */
    internal fun decodeSubscriptionContent(content: String): String {
        if (content.contains("://")) return content
        return try {
            val bytes = Base64.getDecoder().decode(content.trim())
            String(bytes, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            try {
                val bytes = Base64.getUrlDecoder().decode(content.trim())
                String(bytes, StandardCharsets.UTF_8)
            } catch (e: Exception) {
                content
            }
        }
    }

    internal fun parseVlessLine(line: String): SubscriptionInfo? {
        return try {
            val trimmed = line.trim().removePrefix("vless://")
            val main = trimmed.substringBefore("#")
            // The return inside this inline lambda leaves parseVlessLine with null when the line
            // has no '@'.
            val (userInfo, rest) = main.split("@", limit = 2).let { parts ->
                if (parts.size < 2) return null
                parts[0] to parts[1]
            }
            val uuid = normalizeString(userInfo)
            val queryStr = rest.substringAfter("?", "")
            val queryParams = parseQueryParams(queryStr)
            val filtered = mutableMapOf<String, String>()
            queryParams["security"]?.let { filtered["security"] = it }
            queryParams["flow"]?.let { filtered["flow"] = it }
            queryParams["sni"]?.let { filtered["sni"] = it }
            queryParams["servername"]?.let { filtered["serverName"] = it }
            queryParams["pbk"]?.let { filtered["pbk"] = it }
            queryParams["sid"]?.let { filtered["sid"] = it }
            queryParams["fp"]?.let { filtered["fp"] = it }
            queryParams["spx"]?.let { filtered["spx"] = it }
            SubscriptionInfo(uuid, filtered)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Splits on '&' and drops parts with no '=' or an empty key, so "a=1&=2&b" gives {a=1}. Values
     * are URL-decoded ('+' becomes a space) but keys are not. A repeated key keeps its last value,
     * and a malformed percent escape throws, which makes parseVlessLine return null.
     */
    private fun parseQueryParams(query: String): Map<String, String> {
        if (query.isEmpty()) return emptyMap()
        return query.split("&")
            .mapNotNull { param ->
                val idx = param.indexOf("=")
                if (idx <= 0) return@mapNotNull null
                val key = param.substring(0, idx)
                val value = param.substring(idx + 1)
                key to URLDecoder.decode(value, "UTF-8")
            }
            .toMap()
    }

    /**
     * The params keys match the names that mergeProtocolSettings later reads through
     * getSubscribeParam.
     */
    internal data class SubscriptionInfo(
        val uuid: String?,
        val params: Map<String, String>
    )

    // --- Invite Codes ---

    suspend fun generateInviteCode(): Result<String> {
        /**
         * Only HTTP success is checked. A reply from which no code can be read gives the localized
         * empty-result message.
         */
        return try {
            val authData = getAuthData()
                ?: return Result.failure(Exception(context.getString(R.string.auth_not_logged_in)))
            val response = apiService.generateInviteCode(buildAuthHeader(authData))
            if (response.isSuccessful) {
                val generated = parseGeneratedInviteCode(response.body()?.data)
                if (generated != null) {
                    Result.success(generated)
                } else {
                    Result.failure(Exception(context.getString(R.string.invite_generate_empty)))
                }
            } else {
                val errorMessage = response.body()?.message
                    ?: context.getString(R.string.invite_generate_failed)
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * This is a suspend function because a bare true triggers fetchInviteCodes and takes the first
     * entry of the returned list. False gives null. A string or number primitive gives its text,
     * and an object gives code or invite_code. For an array, only the first element is read; if it
     * is not an object, asJsonObject throws and generateInviteCode returns that exception as a
     * failure.
     */
    private suspend fun parseGeneratedInviteCode(data: JsonElement?): String? {
        return when {
            data == null -> null
            data.isJsonPrimitive -> {
                val primitive = data.asJsonPrimitive
                when {
                    // A bare "true" means a code was created; take it from the code list
                    primitive.isBoolean -> {
                        if (primitive.asBoolean) {
                            fetchInviteCodes().getOrNull()?.firstOrNull()?.code
                        } else {
                            null
                        }
                    }
                    else -> toStringFlexible(data)
                }
            }
            data.isJsonObject -> {
                toStringFlexible(data.asJsonObject.get("code"))
                    ?: toStringFlexible(data.asJsonObject.get("invite_code"))
            }
            data.isJsonArray -> {
                val firstObj = data.asJsonArray.firstOrNull()?.asJsonObject
                toStringFlexible(firstObj?.get("code"))
                    ?: toStringFlexible(firstObj?.get("invite_code"))
            }
            else -> null
        }
    }
}
