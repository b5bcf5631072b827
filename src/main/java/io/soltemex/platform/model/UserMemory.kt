package io.soltemex.platform.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * 사용자 메모리 (Dialogue 간 사람별 기억)
 *
 * 질문:
 * "이 사람은 평소에 뭘 참고하나? 어디까지 보여줘도 되나?"
 *
 * 예:
 * - "summary를 선호"
 * - "지난번 로그는 너무 길었다"
 * - "이 인터페이스는 초보자용"
 * - "이 결과는 외부 공유 금지"
 *
 * 특징:
 * - 유저 단위 기억
 * - 여러 dialogue에서 재사용
 */
@Serializable
data class UserMemory(
    val userId: Long,
    val projectId: Long?,               // 프로젝트 연계 (선택)
    val content: String,                // 사용자 기억 내용
    val updatedAt: String = Instant.now().toString()
)
