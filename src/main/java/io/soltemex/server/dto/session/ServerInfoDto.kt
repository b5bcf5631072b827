package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

// ============================================================
// Server Info
// ============================================================

@Serializable
data class ServerInfoDto(
    val modelName: String?,
    val llmProvider: String? = null,
    val dacsTypeName: String,
    val llmAvailable: Boolean,
    val knowledgeAvailable: Boolean,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val activeSource: String? = null,
    val governorProvider: String? = null,
    val generatorProvider: String? = null
)
