/*
 * Holds the device list screen's state as LiveData, exposing read-only views of private mutable
 * fields. Loading and revoking run on the IO dispatcher and publish results with postValue.
 * Failures from both operations share errorMessage. Error and revoke messages stay set until the
 * screen calls the matching clear method, which keeps observers from showing them again.
 */
package com.rentevel.client.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.Device
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceViewModel(private val repository: AppRepository) : ViewModel() {

    // 设备列表
    private val _devices = MutableLiveData<List<Device>>()
    val devices: LiveData<List<Device>> = _devices

    // 加载状态
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    // 错误消息
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    // 注销设备成功
    private val _revokeSuccess = MutableLiveData<String?>()
    val revokeSuccess: LiveData<String?> = _revokeSuccess

    /**
     * 获取设备列表
     */
    fun loadDevices() {
        // This is posted before the launch so the spinner shows at once. It is posted false again
        // on both the success and failure paths.
        _isLoading.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getDeviceList()
            if (result.isSuccess) {
                // A successful but null result shows an empty list.
                _devices.postValue(result.getOrNull() ?: emptyList())
            } else {
                _errorMessage.postValue(result.exceptionOrNull()?.message ?: "获取设备列表失败")
            }
            _isLoading.postValue(false)
        }
    }

    /**
     * 注销设备
     */
    fun revokeDevice(deviceId: String) {
        // Revoking sets no loading flag and does not reload the device list; loadDevices must be
        // called to show the change.
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.revokeDevice(deviceId)
            if (result.isSuccess) {
                // The repository's message is shown when present; otherwise a fixed fallback text
                // is used.
                _revokeSuccess.postValue(result.getOrNull() ?: "设备已注销")
            } else {
                _errorMessage.postValue(result.exceptionOrNull()?.message ?: "注销设备失败")
            }
        }
    }

    /**
     * 清除错误消息
     */
    fun clearErrorMessage() {
        // This uses setValue, so unlike the postValue calls above it must be called on the main
        // thread.
        _errorMessage.value = null
    }

    /**
     * 清除注销成功消息
     */
    fun clearRevokeSuccess() {
        _revokeSuccess.value = null
    }
}
