package com.rentevel.client.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Kept top-level so one DataStore owns this file; two instances on it would throw.
 */
private val Context.favoriteNodesDataStore: DataStore<Preferences> by preferencesDataStore(name = "favorite_nodes")
