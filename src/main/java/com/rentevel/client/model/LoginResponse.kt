/*
 * Login reply envelope whose data is nullable, unlike ApiResponse's generic payload.
 */
package com.rentevel.client.model

data class LoginResponse(
    val status: String,
    val message: String,
    val data: LoginData?,
    val error: Any?
)
