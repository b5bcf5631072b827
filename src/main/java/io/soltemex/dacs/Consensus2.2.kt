package io.soltemex.dacs

/**
 * Each value maps to exactly one of DACSResult's isApproved, isRejected and isRevisionRequired.
 */
enum class Consensus2 { YES, NO, REVISION }
