/*
 * Writes the device id and device name into the given mutable preferences under two separate keys.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun deviceInfoEdit(preferences: MutablePreferences, deviceId: String, deviceName: String) {
    preferences[AppRepository.DEVICE_ID_KEY] = deviceId
    preferences[AppRepository.DEVICE_NAME_KEY] = deviceName
}
