package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

// =============================================================================
// Connected Provider DTO
// =============================================================================

/**
 * 연결된 Provider 정보
 */
@Serializable
data class ConnectedProvider(
    val provider: String,
    val governorModel: String? = null     // governor 역할에 설정된 모델
)
