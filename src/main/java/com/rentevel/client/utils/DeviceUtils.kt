/*
 * Provides a lasting identifier for the device, plus readable device descriptions. getDeviceId
 * first reads a stored id from a preferences DataStore. If none is stored, it uses ANDROID_ID when
 * that passes a format check, or otherwise a hashed random value, and writes the chosen id back so
 * later calls return it. The whole lookup runs under a 5-second timeout, and on any exception the
 * catch path returns a fresh random id without saving it. The name and detail helpers read only
 * Build fields and share no state with the id path.
 */
package com.rentevel.client.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout

// DataStore实例定义
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_id")

object DeviceUtils {

    private const val TAG = "DeviceUtils"
    // Both the read and the write build the same string key from this name inside the device_id
    // DataStore.
    private const val DEVICE_ID_KEY = "generated_device_id"

    /**
     * 获取设备唯一标识符
     * 优先使用已存储的ID，其次使用 ANDROID_ID，如果无效则生成唯一ID，并存储所用的ID
     *
     * @param context 应用上下文
     * @return 设备唯一ID
     */
    suspend fun getDeviceId(context: Context): String {
        Log.d(TAG, "Getting device ID")

        return try {
            // 首先尝试从 DataStore 获取已生成的设备ID
            withTimeout(5000) {
                // An empty result means no id is stored yet, and this also covers the case where
                // the read itself failed and was logged.
                val storedDeviceId = getGeneratedDeviceId(context)
                if (storedDeviceId.isNotEmpty()) {
                    Log.d(TAG, "Found generated device ID: $storedDeviceId")
                    return@withTimeout storedDeviceId
                }

                // 尝试获取 ANDROID_ID
                val androidId = getAndroidId(context)
                // The stored value ends up either as the raw ANDROID_ID or as a 32-character hex
                // string from generateUniqueId.
                val deviceId = if (isValidAndroidId(androidId)) {
                    androidId
                } else {
                    // ANDROID_ID 无效，生成一个唯一ID
                    generateUniqueId()
                }

                Log.d(TAG, "Using device ID: $deviceId (Android ID: $androidId)")

                // 存储生成的设备ID
                saveGeneratedDeviceId(context, deviceId)

                return@withTimeout deviceId
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get device ID, generating temporary one", e)
            // Timeouts and other failures end here, and because nothing is stored, each failing
            // call returns a different id.
            return generateUniqueId()
        }
    }

    /**
     * 从 DataStore 获取已生成的设备ID
     */
    private suspend fun getGeneratedDeviceId(context: Context): String {
        return try {
            // Only the first emitted snapshot is read, and a missing key maps to an empty string.
            context.applicationContext.deviceDataStore.data
                .map { preferences ->
                    preferences[stringPreferencesKey(DEVICE_ID_KEY)] ?: ""
                }
                .first()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get generated device ID", e)
            ""
        }
    }

    /**
     * 保存生成的设备ID到 DataStore
     */
    private suspend fun saveGeneratedDeviceId(context: Context, deviceId: String) {
        try {
            context.deviceDataStore.edit { preferences ->
                preferences[stringPreferencesKey(DEVICE_ID_KEY)] = deviceId
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save generated device ID", e)
        }
    }

    /**
     * 安全地获取ANDROID_ID
     */
    private fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: ""
    }

    /**
     * 检查ANDROID_ID是否有效（非默认值和空值）
     */
    private fun isValidAndroidId(androidId: String): Boolean {
        // Rejects empty values, one listed literal and anything shorter than 16 characters, so a
        // 15-character id falls back to generateUniqueId.
        return androidId.isNotEmpty() &&
                androidId != "9774d56d682e549c" && // 常见的无效默认值
                androidId.length >= 16 // 标准Android ID长度
    }

    /**
     * 生成唯一的字符串ID
     */
    private fun generateUniqueId(): String {
        val timestamp = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // Combining the current time with a random UUID and then hashing it gives a result of
        // fixed length and format.
        val combined = "$timestamp-$uuid"

        // 使用SHA-256哈希
        return hashString(combined)
    }

    /**
     * 使用SHA-256哈希生成固定长度的设备ID
     */
    private fun hashString(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // SHA-256 yields 32 bytes, which become 64 hex characters at two per byte, so take(32)
        // keeps the first 16 bytes' worth.
        return bytes.joinToString("") { "%02x".format(it) }.take(32) // 取前32个字符
    }

    /**
     * 获取设备名称
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The check is case-sensitive: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // model "X1" also gives "Acme X1", but model "acme X1" gives "Acme acme X1".
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    /**
     * 获取设备详细信息
     */
    fun getDeviceDetails(): Map<String, String> {
        // Values come straight from Build, and sdk_version is the integer API level turned into a
        // string.
        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "android_version" to Build.VERSION.RELEASE,
            "sdk_version" to Build.VERSION.SDK_INT.toString(),
            "device" to Build.DEVICE,
            "product" to Build.PRODUCT
        )
    }
}
