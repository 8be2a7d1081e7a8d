/*
 * Receives preference snapshots and passes only the device name value on to the downstream
 * collector, or null.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeviceNameFlowCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppRepository.DEVICE_NAME_KEY])
    }
}
