package io.soltemex.server.dto.system

import kotlinx.serialization.Serializable

/**
 * 개별 Capability 정보
 */
@Serializable
data class CapabilityInfo(
    val type: String,                   // Capability 타입
    val id: String,                     // Capability ID
    val name: String,                   // Display 이름
    val stepType: String,               // Step 타입
    val riskLevel: String,              // 위험도
    val capabilities: List<String>,     // 지원 연산 목록
    val description: String,            // 설명
    val idempotent: Boolean             // 멱등성 여부
)
