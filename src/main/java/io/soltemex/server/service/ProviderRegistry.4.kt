package io.soltemex.server.service

import kotlinx.serialization.Serializable

/**
 * Groups the provider and model descriptor types under one namespace.
 */
object ProviderRegistry {

    /**
     * canonicalId defaults to id, so a non-alias entry resolves to itself. An alias must pass
     * canonicalId explicitly, because setting isAlias alone leaves it pointing at its own id.
     */
    data class ProviderInfo(
        val id: String,                        // e.g., "openai:gpt-4o"
        val model: String,                     // e.g., "gpt-4o"
        val displayName: String,               // e.g., "OpenAI GPT-4o"
        val provider: String,                  // e.g., "openai"
        val capabilities: ModelCapabilities,   // Capability matrix
        val isAlias: Boolean = false,          // Whether this is an alias entry
        val canonicalId: String = id           // Points to original for aliases
    )

    // Which capabilities a model supports; every flag defaults to false.
    @Serializable
    data class ModelCapabilities(
        val toolUse: Boolean = false,           // Tool use support
        val structuredOutput: Boolean = false,  // Structured output support
        val promptCache: Boolean = false,       // Prompt caching
        val streaming: Boolean = false,         // Streaming responses
        val visionInput: Boolean = false,       // Image input capability
        val audioInput: Boolean = false         // Audio input capability
    )

}
