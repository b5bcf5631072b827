package io.soltemex.dacs

/**
 * The B-side name of [DACSRiskLevel] (the same four levels in the same order).
 *
 * Order matters: RiskAssessor compares ordinals, so reordering these constants changes which
 * claims escalate to CRITICAL.
 */
typealias RiskLevel2 = DACSRiskLevel
