package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * LLM Service Connection Test Request
 */
@Serializable
data class LlmTestRequest(
    val provider: String? = null,  // Provider name
    val baseUrl: String? = null,   // Custom base URL
    val apiKey: String,            // API key to test
    val model: String? = null      // LLM model name to test (optional)
)
