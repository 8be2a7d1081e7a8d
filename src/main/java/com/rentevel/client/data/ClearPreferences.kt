/*
 * Empties the given mutable preferences by removing every key stored there.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.MutablePreferences

private class ClearPreferences {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.clear()
    }
}
