package com.rentevel.client.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Forwards the stored global mode flag, or false when it is unset.
class GlobalModeCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    /**
     * Emits once per upstream Preferences value, even if the flag is unchanged.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppRepository.GLOBAL_MODE_KEY] ?: false)
    }
}
