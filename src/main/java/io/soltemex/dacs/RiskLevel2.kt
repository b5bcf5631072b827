package io.soltemex.dacs

/**
 * Order matters: RiskAssessor compares ordinals, so reordering these constants changes which
 * claims escalate to CRITICAL.
 */
enum class RiskLevel2 { INFO, CAUTION, WARNING, CRITICAL }
