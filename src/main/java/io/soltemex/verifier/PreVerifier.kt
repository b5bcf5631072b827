package io.soltemex.verifier

/**
 * 사전 검증(Pre-Verification) 인터페이스
 *
 * API 호출 전에 의도와 명세의 자가당착을 사전에 검출한다.
 */
interface PreVerifier {
    val id: String
    val name: String
    /**
     * Return Block only to stop the chain; Warn lets later verifiers run.
     */
    fun verify(context: PreVerificationContext): VerificationResult
}
