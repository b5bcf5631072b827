package io.soltemex.server.dto.platform

import io.soltemex.platform.model.ModelInfo
import kotlinx.serialization.Serializable

/**
 * Model catalog response.
 */
@Serializable
data class ModelCatalogResponse(
    val models: List<ModelInfo>,
)
