/*
 * Writes the held URL under the API base URL key, replacing any earlier value.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.MutablePreferences

private class SaveApiBaseUrl(private val url: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[AppRepository.API_BASE_URL_KEY] = url
    }
}
