package io.soltemex.verifier

/**
 * Pre-Verifier 체인 — 순서대로 실행, 첫 Block에서 중단
 *
 * Block이 나오면 그 결과를 바로 반환한다.
 * Block이 없으면 첫 Warn을, Warn도 없으면 Pass를 반환한다.
 */
class PreVerifierChain(
    private val verifiers: List<PreVerifier>
) {
    fun verify(context: PreVerificationContext): VerificationResult {
        var warnResult: VerificationResult? = null

        for (verifier in verifiers) {
            // Verifiers after a Block never run; only the first Warn is kept and later Warns are
            // dropped.
            when (val result = verifier.verify(context)) {
                is VerificationResult.Block -> return result
                is VerificationResult.Warn -> if (warnResult == null) warnResult = result
                else -> {}
            }
        }

        // An empty verifier list yields Pass with "All 0 verifiers passed".
        return warnResult ?: VerificationResult.Pass(
            verifierId = "chain",
            message = "All ${verifiers.size} verifiers passed"
        )
    }
}
