package com.rentevel.client.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeviceNameFlowCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException if upstream emits anything besides Preferences.
        val prefs = value as Preferences
        collector.emit(prefs[AppRepository.DEVICE_NAME_KEY])
    }
}
