package io.soltemex.governor

import java.io.File

/**
 * PythonScriptVerifier — Python 스크립트 생성 계약 검증기
 *
 * 현재 상태: DISABLED (verify는 항상 null 반환)
 */
object PythonScriptVerifier {

    // ====== 비활성 상태 플래그 ======
    const val DISABLED = true

    // ====== 검증 실패 결과 ======
    data class VerifyFail(
        val failedRules: List<String>,
        val failMessage: String,
        val retryCount: Int
    )

    // ====== 재시도 상한 ======
    const val MAX_RETRY = 3

    /**
     * Python 스크립트 생성 계약 검증.
     *
     * 현재는 no-op (DISABLED).
     */
    fun verify(
        userMandate: String,
        history: List<String>,
        userId: Long?,
        sessionId: String,
        doneVerificationCount: Int
    ): VerifyFail? {
        // DISABLED is a compile-time true, so every call returns null, meaning no failure, and no
        // argument is read.
        if (DISABLED) return null
        return null
    }

    // ====== 헬퍼: PNG 파일 판정 (.best.png 제외) ======

    private fun isPngImageFile(f: File): Boolean {
        // The .png check ignores case but the .best.png exclusion does not, so "x.BEST.PNG" still
        // counts as an image.
        return f.isFile && f.name.endsWith(".png", ignoreCase = true) &&
               !f.name.endsWith(".best.png")
    }

    // ====== 상수 ======

    // 리터럴 리스트 패턴: [1, 2, 3, 4, 5] (5개+)
    private val LIST_LITERAL_PATTERN = Regex("""\[\s*-?\d+(?:\.\d+)?(?:\s*,\s*-?\d+(?:\.\d+)?){4,}\s*\]""")

    // 원시 .md 접근 패턴: open('...md'), pd.read_*, .read_text, with open
    private val RAW_MD_READ_PATTERNS = listOf(
        Regex("""open\s*\(\s*['\"][^'\"]*\.md['\"]"""),
        Regex("""pd\.read_(csv|table|html|excel|fwf|json)"""),
        Regex("""\.read_text\s*\("""),
        Regex("""with\s+open\s*\([^)]*\.md"""),
        Regex("""readlines\s*\(\s*\)"""),
        Regex("""Path\s*\([^)]*\.md[^)]*\)\.read"""),
    )

    // 빈 그래프 판정 임계값 (바이트)
    private const val EMPTY_GRAPH_THRESHOLD_BYTES = 10_000L
}
