package io.soltemex.governor

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// ═══════════════════════════════════════════════════════════════════════════
// ExecutionTraceEntry — 단일 실행 동작의 기록
//
// 불변 조건: immutable value object
// ═══════════════════════════════════════════════════════════════════════════

data class ExecutionTraceEntry(
    val traceIndex: Int,                         // 세션 내 순번
    val executorType: String,                    // 실행기 종류
    val method: String? = null,                  // HTTP method
    val url: String? = null,                     // 요청 URL
    val params: JsonObject,                      // 실행에 사용된 파라미터
    val result: JsonObject? = null,              // 실행 결과 JSON
    val success: Boolean,                        // 실행 성공 여부
    val durationMs: Long = 0,                    // 소요 시간 (ms)
    val inputVars: List<String> = emptyList(),   // 참조한 입력 변수 이름
    val outputVar: String? = null,               // 출력 변수 이름
    val outputValue: JsonElement? = null,        // 출력 변수 값
    val description: String,                     // 사람이 읽을 수 있는 설명
    val domain: String? = null,                  // 실행 도메인
    val timestamp: Long = System.currentTimeMillis()
)
