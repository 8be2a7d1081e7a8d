package com.rentevel.client.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Auth, device info, API base URL and global mode; one DataStore owns this file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
