/*
 * Runs post-execution verifiers in list order and reduces their results to one: the first Block
 * ends the run at once, else the first Warn, else a Pass from "chain".
 */
package io.soltemex.verifier

/**
 * 事後検証器チェーン — 複数の PostVerifier を順序実行する
 */
class PostVerifierChain2(
    private val verifiers: List<PostVerifier2>
) {
    /**
     * 全検証器を順序実行し、最も厳しい結果を返す
     */
    fun verify(context: PostVerificationContext): VerificationResult2 {
        val warnings = mutableListOf<VerificationResult2>()

        for (verifier in verifiers) {
            val result = verifier.verify(context)
            when (result) {
                is VerificationResult2.Block -> return result
                is VerificationResult2.Warn -> warnings.add(result)
                is VerificationResult2.Pass -> { /* 次へ */ }
            }
        }

        // Later warnings are collected but dropped, and an empty verifier list gives "All 0
        // verifiers passed".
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
