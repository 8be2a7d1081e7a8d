/*
 * Builds the three known ViewModels, each given the same repository, for ViewModelProvider; any
 * other requested class throws IllegalArgumentException.
 */
package com.rentevel.client.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.rentevel.client.data.AppRepository

/**
 * ViewModel Factory
 * 用於創建 ViewModel 實例，注入依賴
 */
class ViewModelFactory(private val repository: AppRepository) : ViewModelProvider.Factory {
    
    /**
     * Each unchecked cast is reached only when modelClass is assignable from the class that branch
     * constructs.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // Branches are tried in order, so a request for a shared supertype such as ViewModel
            // gets InviteViewModel.
            modelClass.isAssignableFrom(InviteViewModel::class.java) -> {
                InviteViewModel(repository) as T
            }
            modelClass.isAssignableFrom(DeviceViewModel::class.java) -> {
                DeviceViewModel(repository) as T
            }
            modelClass.isAssignableFrom(NotificationViewModel::class.java) -> {
                NotificationViewModel(repository) as T
            }
            else -> {
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }
}
