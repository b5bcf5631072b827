package io.soltemex.hlw.store

import kotlinx.serialization.json.JsonObject

/**
 * 노드 라이브러리 엔트리
 *
 * 노드 단위 저장 정보.
 * stepType, method, urlPattern, stepJson (JSON 구조 노드) 포함.
 */
data class NodeLibraryEntry(
    /** 고유 식별자 */
    val id: String,

    /** 이 노드가 하는 일 (요약) */
    val summary: String,

    /** 검색 태그 ("jsonplaceholder", "posts", "create" 등) */
    val tags: List<String>,

    /** API/서비스 도메인 ("jsonplaceholder", "npmjs", "stooq" 등) */
    val domain: String?,

    /** 스텝 유형 ("DEFINE", "VERIFY", "API_CALL", "TOOL_CALL") */
    val stepType: String,

    /** HTTP 메서드 (API_CALL일 때). "GET", "POST", null */
    val method: String?,

    /** URL 패턴 (변수는 {var} 형태). "https://api.example.com/items/{id}" */
    val urlPattern: String?,

    /**
     * 이 노드가 필요로 하는 입력변수.
     * "이 노드를 실행하기 위해 필요한 것"
     */
    val inputVars: List<String>,

    /**
     * 이 노드가 생산하는 출력변수.
     */
    val outputVars: List<String>,

    /**
     * 실제 실행 가능한 스텝 JSON.
     */
    val stepJson: JsonObject,

    /** 원본 노드 description */
    val sourceDescription: String,

    /** 성공 누적 횟수 */
    var successCount: Int = 1,

    /** 최초 저장 시각 (epoch ms) */
    val createdAt: Long = System.currentTimeMillis(),

    /** 마지막 사용 시각 (epoch ms) */
    var lastUsedAt: Long = System.currentTimeMillis()
)
