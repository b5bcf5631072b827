/*
 * Reaches a DACS verdict by fixed rules, without an LLM. A tool request is first classified by the
 * hazard chain; then the first matching rule picks vote, consensus and reason. The result carries
 * a single REVIEWER opinion built from those three values.
 */
package io.soltemex.dacs

import io.soltemex.hazard.HazardGuardChain
import io.soltemex.hazard.HazardLevel
import kotlinx.serialization.json.JsonPrimitive

/**
 * SimpleDACS — 규칙 기반 DACS (LLM 호출 없음)
 *
 * 도구 호출이면 등록된 Hazard Guard 체인([HazardGuardChain])으로 입력을 판정한다.
 * - CRITICAL 위험물 → NO (즉시 차단)
 * - HAZARDOUS 위험물 또는 CRITICAL 위험 등급 요청 → REVISION (사용자 확인 필요)
 * - 그 외 → YES
 */
class SimpleDACS : DACS {

    override suspend fun evaluate(request: DACSRequest): DACSResult {
        // Tool input values are flattened to strings: a JSON primitive gives its content, and
        // anything else gives its JSON text. A request without a tool name skips classification,
        // and hazard stays null.
        val hazard = request.toolName?.let { tool ->
            val params = request.toolInput?.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: v.toString() }
                ?: emptyMap()
            HazardGuardChain.classify(tool, params["action"] ?: "", params)
        }

        // Order matters here. The hazard level is checked before the request's own risk level, so
        // a CRITICAL hazard blocks even a low-risk request. Example: hazard HAZARDOUS with
        // riskLevel CRITICAL gives REVISION with the hazard's reason.
        val (vote, consensus, reason) = when {
            hazard?.level == HazardLevel.CRITICAL ->
                Triple(Vote.REJECT, Consensus.NO, "Blocked by ${hazard.guard}: ${hazard.reason}")
            hazard?.level == HazardLevel.HAZARDOUS ->
                Triple(Vote.ABSTAIN, Consensus.REVISION, "Hazardous (${hazard.guard}): ${hazard.reason} — confirmation required")
            request.riskLevel == DACSRiskLevel.CRITICAL ->
                Triple(Vote.ABSTAIN, Consensus.REVISION,
                    "CRITICAL action (${SemanticRiskClassifier.describe(DACSRiskLevel.CRITICAL)}) — review required")
            else ->
                Triple(Vote.APPROVE, Consensus.YES, "Rule check passed (${request.riskLevel})")
        }

        // A null or blank hazard reason adds no concern, so the concerns list is empty.
        return DACSResult(
            requestId = request.requestId,
            consensus = consensus,
            reason = reason,
            personaOpinions = listOf(
                PersonaOpinion(
                    persona = PersonaType.REVIEWER,
                    vote = vote,
                    summary = reason,
                    concerns = listOfNotNull(hazard?.reason?.takeIf { it.isNotBlank() })
                )
            ),
            riskLevel = request.riskLevel
        )
    }
}
