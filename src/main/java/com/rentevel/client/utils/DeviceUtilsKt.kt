@file:JvmName("DeviceUtilsKt")

package com.rentevel.client.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// DataStore实例定义
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_id")
