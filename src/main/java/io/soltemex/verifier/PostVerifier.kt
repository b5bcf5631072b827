package io.soltemex.verifier

/**
 * 사후 검증(Post-Verification) 인터페이스
 *
 * API 실행 후 생성된 결과물이 원하는 데이터가 맞는지 검증한다.
 * HTTP 404 등 응답 의미론적 오류를 잡는다.
 * PreVerifier와 동일한 VerificationResult를 반환한다.
 */
interface PostVerifier {
    val id: String
    val name: String
    /**
     * Return Block only to stop the chain; Warn lets later verifiers run.
     */
    fun verify(context: PostVerificationContext): VerificationResult
}
