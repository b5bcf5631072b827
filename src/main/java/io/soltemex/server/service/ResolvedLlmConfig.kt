package io.soltemex.server.service

/**
 * apiKey is always set; provider, URL and model names may be null.
 */
data class ResolvedLlmConfig(
    val source: String,
    val provider: String?,
    val baseUrl: String?,
    val apiKey: String,
    val governorModel: String?,
    val generatorModel: String?,
    val embeddingModel: String?
) {
    /** The governor model, under the name the B-side callers read. */
    val model: String? get() = governorModel
}

/** The B-side name of [ResolvedLlmConfig] (SoltemexLlmKeyResolver and its callers). */
typealias AiModelSetting = ResolvedLlmConfig
