/*
 * Maps a preferences flow to the global mode flag, defaulting to false, by wrapping each collector
 * in GlobalModeCollector.
 */
package com.rentevel.client.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GlobalModeFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(GlobalModeCollector(collector))
    }
}
