/*
 * Writes the global mode flag into the given mutable preferences.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun globalModeEdit(preferences: MutablePreferences, isGlobal: Boolean) {
    preferences[AppRepository.GLOBAL_MODE_KEY] = isGlobal
}
