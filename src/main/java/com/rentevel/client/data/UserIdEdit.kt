/*
 * Writes the user id string into the given mutable preferences.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun userIdEdit(preferences: MutablePreferences, userId: String) {
    preferences[AppRepository.USER_ID_KEY] = userId
}
