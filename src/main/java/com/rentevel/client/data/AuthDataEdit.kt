/*
 * Writes the auth data string into the given mutable preferences.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun authDataEdit(preferences: MutablePreferences, authData: String) {
    preferences[AppRepository.AUTH_DATA_KEY] = authData
}
