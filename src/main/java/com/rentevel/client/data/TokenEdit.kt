/*
 * Writes the token string into the given mutable preferences.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun tokenEdit(preferences: MutablePreferences, token: String) {
    preferences[AppRepository.TOKEN_KEY] = token
}
