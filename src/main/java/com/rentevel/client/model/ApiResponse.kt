/*
 * Generic reply envelope wrapping a typed payload with status, message and error.
 */
package com.rentevel.client.model

data class ApiResponse<T>(
    val status: String,
    val message: String,
    val data: T,
    val error: Any?
)
