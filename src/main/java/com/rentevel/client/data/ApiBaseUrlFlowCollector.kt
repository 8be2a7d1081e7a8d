package com.rentevel.client.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ApiBaseUrlFlowCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: any value other than Preferences throws ClassCastException here.
        val prefs = value as Preferences
        // Emits null when no base URL has been stored.
        collector.emit(prefs[AppRepository.API_BASE_URL_KEY])
    }
}
