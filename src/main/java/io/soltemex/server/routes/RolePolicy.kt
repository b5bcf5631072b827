package io.soltemex.server.routes

import io.soltemex.execution.RiskLevel

/** 역할별 실행 정책 — 최대 허용 위험도 */
internal data class RolePolicy(val role: String, val maxRisk: RiskLevel)
