/*
 * Holds the invite-code screen state as LiveData and loads or creates codes through the repository
 * in viewModelScope coroutines. Each public method clears the error and raises the loading flag,
 * and the flag drops when that method's work ends. A successful generate chains into a list fetch,
 * which then takes over clearing the loading flag. generateSuccess is set true and then reset to
 * false in the same coroutine, so it acts as a one-shot signal.
 */
package com.rentevel.client.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.InviteCode
import kotlinx.coroutines.launch

/**
 * 邀请码 ViewModel
 */
class InviteViewModel(private val repository: AppRepository) : ViewModel() {
    
    /**
     * Replaced in full on each successful fetch; a failed fetch leaves the previous list in place.
     */
    private val _inviteCodes = MutableLiveData<List<InviteCode>>()
    val inviteCodes: LiveData<List<InviteCode>> = _inviteCodes
    
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage
    
    private val _generateSuccess = MutableLiveData<Boolean>()
    val generateSuccess: LiveData<Boolean> = _generateSuccess
    
    /**
     * 获取邀请码列表
     */
    fun fetchInviteCodes() {
        // Set before launching so observers see loading at once; the null error hides any message
        // left from an earlier call.
        _isLoading.value = true
        _errorMessage.value = null
        
        viewModelScope.launch {
            try {
                val result = repository.fetchInviteCodes()
                if (result.isSuccess) {
                    // A success result carrying null still yields an empty list, so this line
                    // never posts null.
                    _inviteCodes.value = result.getOrNull() ?: emptyList()
                } else {
                    _errorMessage.value = result.exceptionOrNull()?.message ?: "获取邀请码失败"
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 生成邀请码
     */
    fun generateInviteCode() {
        _isLoading.value = true
        _errorMessage.value = null
        
        viewModelScope.launch {
            try {
                val result = repository.generateInviteCode()
                if (result.isSuccess) {
                    _generateSuccess.value = true
                    // 刷新邀请码列表
                    fetchInviteCodes()
                } else {
                    _errorMessage.value = result.exceptionOrNull()?.message ?: "生成邀请码失败"
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                // After a success the list refresh clears the loading flag when it ends.
                if (_generateSuccess.value != true) _isLoading.value = false
                // Reset right after the check above, so active observers receive true followed by
                // false within one run.
                _generateSuccess.value = false
            }
        }
    }
}
