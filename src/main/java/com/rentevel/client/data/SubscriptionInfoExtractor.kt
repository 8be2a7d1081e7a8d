package com.rentevel.client.data

import com.rentevel.client.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

private class SubscriptionInfoExtractor(
    private val url: String,
    private val repository: AppRepository
) {
    /**
     * Returns null for a failed status, a missing body, no vless line or any exception, with no
     * way to tell them apart.
     */
    suspend operator fun invoke(scope: CoroutineScope): AppRepository.SubscriptionInfo? = try {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        // execute() blocks the calling thread until the response arrives.
        val response = RetrofitClient.okHttpClient.newCall(request).execute()
        if (response.isSuccessful) {
            val content = response.body?.string()
            if (content != null) {
                val decoded = repository.decodeSubscriptionContent(content)
                val firstLine = decoded.lineSequence().firstOrNull { it.startsWith("vless://", ignoreCase = true) }
                firstLine?.let { repository.parseVlessLine(it) }
            } else null
        } else {
            response.close()
            null
        }
    } catch (e: Exception) {
        null
    }
}
