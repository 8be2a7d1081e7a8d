/*
 * Maps each preference snapshot from the wrapped flow to the stored API base URL, emitting null
 * when unset.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApiBaseUrlFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ApiBaseUrlFlowCollector(collector))
    }
}
