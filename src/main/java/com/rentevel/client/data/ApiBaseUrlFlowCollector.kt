/*
 * Receives preference snapshots and passes only the API base URL value on to the downstream
 * collector, or null.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ApiBaseUrlFlowCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppRepository.API_BASE_URL_KEY])
    }
}
