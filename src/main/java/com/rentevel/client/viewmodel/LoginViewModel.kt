/*
 * Runs an email/password login through a repository the caller passes in, and publishes the
 * outcome for the screen as LiveData. The published values are the raw Result, a success flag, a
 * display-ready error message and a loading flag. Error text comes from app string resources read
 * through the Application. Server phrases and network exception types are mapped to specific
 * messages. clearErrorMessage lets the screen dismiss an error it has shown.
 */
package com.rentevel.client.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.rentevel.client.data.AppRepository
import com.rentevel.client.model.LoginResponse
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.launch

/**
 * 登录视图模型
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {
    
    private val _loginResult = MutableLiveData<Result<LoginResponse>>()
    val loginResult: LiveData<Result<LoginResponse>> = _loginResult
    
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _loginSuccess = MutableLiveData<Boolean>()
    val loginSuccess: LiveData<Boolean> = _loginSuccess
    
    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    /**
     * Read from AndroidViewModel on each access, so resource lookups go through the application
     * context.
     */
    private val app: Application
        get() = getApplication()

    private fun getDeviceLimitAlertMessage(): String {
        return app.getString(com.rentevel.client.R.string.login_device_limit_alert)
    }
    
    /**
     * 执行登录
     */
    fun login(repository: AppRepository, email: String, password: String) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                Log.d("LoginViewModel", "Starting login process for user: $email")
                
                val result = repository.login(email, password)
                // Posted for both outcomes, so observers of loginResult also see failures,
                // alongside the derived flags below.
                _loginResult.value = result
                
                if (result.isSuccess) {
                    Log.d("LoginViewModel", "Login successful")
                    _loginSuccess.value = true
                    _errorMessage.value = null
                } else {
                    val error = result.exceptionOrNull()
                    Log.e("LoginViewModel", "Login failed", error)

                    // A null exception, or one with no message, falls back to the generic failure
                    // string.
                    var msg = error?.message ?: app.getString(com.rentevel.client.R.string.login_generic_failed)

                    // 特殊处理设备数量限制错误
                    if (msg.contains("设备数量已达到限制") || msg.contains("设备数量限制") || msg.contains("注销一台设备")) {
                        // Any of the three device-limit phrases in the server text replaces the
                        // whole message with the localized device-limit alert.
                        msg = getDeviceLimitAlertMessage()
                    }

                    _loginSuccess.value = false

                    // Checked after the phrase match, so the exception type wins: a
                    // SocketTimeoutException whose message mentions the device limit still ends as
                    // the timeout text.
                    if (error is UnknownHostException) {
                        msg = app.getString(com.rentevel.client.R.string.login_network_unreachable)
                    } else if (error is SocketTimeoutException) {
                        msg = app.getString(com.rentevel.client.R.string.login_network_timeout)
                    } else if (error is ConnectException) {
                        msg = app.getString(com.rentevel.client.R.string.login_server_connect_failed)
                    }

                    _errorMessage.value = msg
                }
            } catch (e: Exception) {
                Log.e("LoginViewModel", "Unexpected error during login", e)
                val message = e.message ?: app.getString(com.rentevel.client.R.string.login_generic_failed)
                // Thrown errors are wrapped in the unexpected-error format, with the message as
                // its argument; loginSuccess is left unchanged on this path.
                _errorMessage.value = app.getString(com.rentevel.client.R.string.login_unexpected_error, message)
            } finally {
                Log.d("LoginViewModel", "Resetting loading state")
                // Cleared on every path, including thrown errors, so the loading state does not
                // stay raised after an attempt ends.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 清除错误信息
     */
    fun clearErrorMessage() {
        _errorMessage.value = null
    }
}
