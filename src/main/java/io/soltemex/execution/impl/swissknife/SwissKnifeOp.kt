package io.soltemex.execution.impl.swissknife

import io.soltemex.execution.RiskLevel

/**
 * Each operation pairs a tier with a risk level: READ ops are LOW, WRITE ops MEDIUM, and the only
 * EXECUTE op HIGH.
 */
enum class SwissKnifeOp(
    val tier: Tier,
    val riskLevel: RiskLevel,
    val description: String
) {
    /** 파일/디렉토리 검색 — glob, 조건 필터 */
    FILE_FIND(Tier.READ, RiskLevel.LOW, "파일/디렉토리 검색 (glob, 조건 필터)"),

    /** 파일 내용 검색 — 콘텐츠 기준 (regex, 컨텍스트 라인) */
    CONTENT_SEARCH(Tier.READ, RiskLevel.LOW, "파일 내용 검색 (regex, 컨텍스트 라인)"),

    /** 파일 읽기 — 부분/범위, 인코딩 감지 */
    FILE_READ(Tier.READ, RiskLevel.LOW, "파일 읽기 (부분, 범위, 인코딩 감지)"),

    /** 시스템 상태 — CPU, 메모리, 디스크, 프로세스 */
    SYSTEM_INFO(Tier.READ, RiskLevel.LOW, "시스템 상태 (CPU, 메모리, 디스크, 프로세스)"),

    /** 파일 쓰기 — 생성/덮어쓰기 */
    FILE_WRITE(Tier.WRITE, RiskLevel.MEDIUM, "파일 생성/덮어쓰기"),

    /** 파일 정밀 편집 — old→new 문자열 매칭 치환 */
    FILE_EDIT(Tier.WRITE, RiskLevel.MEDIUM, "정밀 텍스트 치환 (old→new, regex)"),

    /** Shell 명령 실행 (단일, 파이프, 환경 유지) */
    SHELL(Tier.EXECUTE, RiskLevel.HIGH, "셸 명령 실행 (단일, 파이프, 환경 유지)"),
    /**
     * This semicolon ends the constant list so the nested Tier enum can follow.
     */
    ;

    enum class Tier { READ, WRITE, EXECUTE }
}
