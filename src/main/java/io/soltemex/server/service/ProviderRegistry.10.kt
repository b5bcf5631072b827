package io.soltemex.server.service

import kotlinx.serialization.Serializable

/**
 * Holds ProvidersConfig, whose fields all have defaults, so omitted keys still deserialize.
 */
class ProviderRegistry {

    /**
     * 프로바이더 설정 모델
     */
    @Serializable
    data class ProvidersConfig(
        val version: Int = 1,
        val providers: List<ProviderDef> = emptyList(),
        val displayOrder: DisplayOrder = DisplayOrder(),
        val policyModels: Map<String, PolicyModelDef> = emptyMap(),
        val defaultModels: Map<String, DefaultModelsDef> = emptyMap()
    )
}
