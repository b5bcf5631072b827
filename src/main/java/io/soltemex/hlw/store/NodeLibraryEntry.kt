package io.soltemex.hlw.store

import kotlinx.serialization.json.JsonObject

/**
 * NodeLibraryEntry
 *
 * API 호출 패턴을 검색 가능한 단위로 저장한다.
 */
data class NodeLibraryEntry(
    val id: String,                          // 식별자
    val summary: String,                     // 한 줄 요약
    val tags: List<String>,                  // 검색 태그
    val domain: String?,                     // 서비스 도메인
    val stepType: String,                    // 스텝 종류
    val method: String?,                     // GET, POST, etc
    val urlPattern: String?,                 // URL 패턴
    val inputVars: List<String>,             // 입력 변수명 목록
    val outputVars: List<String>,            // 출력 변수명 목록
    val stepJson: JsonObject,                // 원본 스텝 JSON
    val sourceDescription: String,           // 원본 설명
    var successCount: Int = 1,               // 성공 횟수
    val createdAt: Long = System.currentTimeMillis(),
    var lastUsedAt: Long = System.currentTimeMillis()
)

/** The v2 name of [NodeLibraryEntry]. */
typealias NodeLibraryEntry2 = NodeLibraryEntry
