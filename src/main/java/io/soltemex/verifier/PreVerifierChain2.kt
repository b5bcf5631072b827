/*
 * Applies the same reduction as the post chain to pre-execution verifiers: a Block returns
 * immediately and skips the remaining verifiers, and warnings count only when nothing blocks.
 */
package io.soltemex.verifier

/**
 * 事前検証器チェーン — 複数の PreVerifier を順序実行する
 */
class PreVerifierChain2(
    private val verifiers: List<PreVerifier2>
) {
    /**
     * 全検証器を順序実行し、最も厳しい結果を返す
     */
    fun verify(context: PreVerificationContext): VerificationResult2 {
        val warnings = mutableListOf<VerificationResult2>()

        for (verifier in verifiers) {
            val result = verifier.verify(context)
            when (result) {
                is VerificationResult2.Block -> return result
                is VerificationResult2.Warn -> warnings.add(result)
                is VerificationResult2.Pass -> { /* 次へ */ }
            }
        }

        // With warnings [A, B], A is returned and B is discarded; zero verifiers still yields a
        // Pass.
        return if (warnings.isNotEmpty()) {
            warnings.first()
        } else {
            VerificationResult2.Pass(
                verifierId = "chain",
                message = "All ${verifiers.size} verifiers passed"
            )
        }
    }
}
