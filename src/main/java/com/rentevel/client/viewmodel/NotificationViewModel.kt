/*
 * Holds notifications, a loading flag and an error message in private mutable LiveData that is
 * exposed read-only. loadNotifications fetches through the repository on the IO dispatcher, then
 * posts either the list or the failure message.
 */
package com.rentevel.client.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.Notification

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 系統通知 ViewModel
 */
class NotificationViewModel(private val repository: AppRepository) : ViewModel() {

    private val _notifications = MutableLiveData<List<Notification>>()
    val notifications: LiveData<List<Notification>> = _notifications

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    fun loadNotifications() {
        // This uses value, so loadNotifications must be called on the main thread; the background
        // steps below use postValue instead.
        _isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.fetchNotifications()
            _isLoading.postValue(false)
            if (result.isSuccess) {
                // A success holding null still posts an empty list.
                _notifications.postValue(result.getOrNull() ?: emptyList())
            } else {
                _errorMessage.postValue(
                    result.exceptionOrNull()?.message
                )
            }
        }
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }
}
