package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * FormCard
 *
 * 구조화 입력을 위한 폼 카드 DTO.
 */
@Serializable
data class FormCardDto(
    val id: String,
    val title: String,
    val description: String? = null,
    val fields: List<FormFieldDto>,
    val actions: List<FormActionDto>,
    val layout: String = "INLINE",
    val handler: String = "CHAT",
    val serviceType: String? = null,
    val probeEndpoint: String? = null,        // 프로브 엔드포인트
    val probeFields: List<String>? = null,    // 프로브 대상 필드명 목록
    val guideUrl: String? = null,             // 가이드 URL
    val step: Int? = null,                    // 플로우 스텝 번호
    val totalSteps: Int? = null               // 전체 스텝 수
)
