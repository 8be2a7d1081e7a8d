package com.rentevel.client.model

/**
 * 系统公告
 */
data class Notification(
    val id: Int,
    val title: String,
    val content: String,
    val created_at: String?
)
